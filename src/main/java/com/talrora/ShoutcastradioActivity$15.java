package com.talrora;

 /**
  * Forwards stream load results to the activity for a single item.
  */
 final class ShoutcastradioActivity$15
		implements ResourceLoader.LoadCallback {

	ShoutcastradioActivity$15(ShoutcastradioActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult2 loadresult) {
		outer.onLoadSuccess(item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 store the message. Other codes leave errorMessage unchanged.
		switch (i) {
		case -1:
		case -3:
			outer.errorMessage = s;
			break;
		}
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
