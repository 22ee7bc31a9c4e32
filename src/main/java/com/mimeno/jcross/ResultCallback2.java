/*
 * Handles the reply to an avatar change. On success it adds the puzzle to the favourites and shows
 * an OK toast. On error it stays silent for a cancellation or a closed activity, and otherwise
 * shows an error dialog.
 */
package com.mimeno.jcross;

class ResultCallback2 extends ApiRequest.ResponseHandler {
	final ApplyOptionsClickListener owner;

	ResultCallback2(ApplyOptionsClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(ApiRequest request, int errorCode, byte[] content, String contentType) {
		if(errorCode == 0) {
			// The contains check stops the same puzzle from being added twice when the change is
			// applied again.
			if(!UApp.instance.gameData.favs.contains(owner.parent.puzzle)) {
				UApp.instance.gameData.addFavourite(owner.parent.puzzle, owner.parent.listActivity);
				// The adapter may not exist yet, so the refresh runs only when it does.
				if(owner.parent.listActivity.adapter != null) {
					owner.parent.listActivity.adapter.notifyDataSetChanged();
				}
			}
			UApp.showToastRes(owner.parent.listActivity, R.string.ok, false);
		}
		else {
			if(ApiRequest.isCancelCode(errorCode))
				return;

			if(!owner.parent.listActivity.isAlive())
				return;

			String message = ApiRequest.getErrorMessage(owner.parent.listActivity, errorCode, contentType);
			DialogUtil.showMessage(owner.parent.listActivity, message, DrawableIds.resIdErrorIcon);
		}
	}
}
