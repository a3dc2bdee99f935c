/*
 * Builds and sets up each launcher activity found by a package query, then waits until its list
 * holds more than one row. It then lays the list out at a fixed size so every row is bound, and
 * prints one line per row.
 */
package com.talrora;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start on this machine, where Robolectric hosts Android: launches each launcher
 * activity of the manifest and prints the station list it shows. Not part of the test run; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchStations {

    @Test
    @SuppressWarnings("unchecked")
    public void launchEveryStationScreen() throws Exception {
        Harness harness = new Harness();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
        for (ResolveInfo launcher : harness.app.getPackageManager().queryIntentActivities(main, 0)) {
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.activityInfo.name)).setup().get();
            // Takes the first child of the content view as the RecyclerView; any other layout
            // fails here with a ClassCastException.
            RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // More than one item means data has arrived beyond row 0, which the printout treats as
            // a heading.
            harness.until(() -> list.getAdapter().getItemCount() > 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            // 5000 px leaves room for every row; findViewHolderForAdapterPosition finds no holder
            // for a row that was not laid out.
            list.layout(0, 0, 1000, 5000);
            System.out.println("== " + launcher.activityInfo.name);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                // Row 0 prints only its first text. Later rows are numbered, with the second text
                // added after a dash, e.g. "   1. Rock - description".
                System.out.println((i == 0 ? "   " : "   " + i + ". ")
                        + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + (i == 0 ? "" : " - " + ((TextView) row.findViewById(android.R.id.text2)).getText()));
            }
        }
    }
}
