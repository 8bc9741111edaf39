package com.nordalio.api;

/**
 * Callbacks through which Ugi has the app handle configuration
 * interaction: firmware updates, region setting and audio configuration.
 */

public interface UgiConfigurationDelegate {

	/**
	 * The delegate keeps the Ugi it serves; getUgi returns that same instance.
	 */
	public void setUgi (Ugi ugi);
	public Ugi getUgi();

	/**
	 * Reasons for a background action.
	 */
	public static enum WaitingCauses {		
		/**
		 * Passed to startBackgroundAction. finishBackgroundAction takes no cause, so the delegate
		 * must keep track of which action is running.
		 */
		Generic,
		
		LoadingFirmwareUpdate,
		
		LoadingRegions,
		
		SettingRegion,
		
		StartingUpdate,
		
		LoadingDeviceList
	}

	/**
	 * Passed to confirmRegion; exec(false) means the user declined the region.
	 */
	public static interface ConfirmRegionCompletion {
		/**
		 *
		 * @param confirmed whether the region was confirmed
		 */
		public void exec(boolean confirmed);
	}

	/**
	 * Passed to chooseRegionFromRegions; exec receives the region the user picked.
	 */
	public static interface ChooseRegionCompletion {
		/**
		 *
		 * @param region the chosen region
		 */
		public void exec(String region);
	}

	/**
	 * @return boolean indicating whether firmware updates should be done automatically.
	 *
	 */
	public boolean getDoAutomaticFirmwareUpdate();
	
	/**
	 * Starts a background action.
	 * @param forWhat reason for the background action
	 *
	 */
	void startBackgroundAction(WaitingCauses forWhat);
	
	/**
	 *   Finishes the background action.
	 */
	void finishBackgroundAction();
	
	/**
	 *   The app should prompt the user to update,
	 *   postpone or skip the firmware update.
	 *
	 */
	public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo data, Runnable updateBlock, Runnable laterBlock, Runnable noBlock);

	/**
	 *   Display a progress bar for firmware update.
	 *   {@code cancelCompletion} cancels the update;
	 *   it is null when the update cannot be cancelled.
	 */
	public void displayFirmwareUpdateProgress(Runnable cancelCompletion);
	
	/**
	 *   Called periodically to report the
	 *   status of the firmware update.
	 */
	public void updateFirmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel);
	
	/**
	 *   Lets the user know that the 
	 *   update was successful.
	 *
	 * @param seconds the time the update took
	 * @param afterCompletion code to execute afterwards
	 */
	public void notifyFirmwareUpdateSuccess(int seconds, Runnable afterCompletion);
	
	/**
	 *   The firmware update operation has failed.
	 * @param mustRetry true when the update is required and cannot be cancelled.
	 * @param retryBlock code that executes when the user chooses to retry.
	 * @param cancelBlock code that executes when the user chooses to cancel firmware update.
     */
	public void notifyFirmwareUpdateFailure(boolean mustRetry, Runnable retryBlock, Runnable cancelBlock);
	
	/**
	 *   The firmware update could not be started.
	 * 	@param afterCompletion code to execute afterwards.
	 */
	public void notifyFirmwareUpdateErrorStartingUpdate(Runnable afterCompletion);
	
	/**
	 *   The firmware update could not be loaded.
	 * 	@param afterCompletion code to execute afterwards.
	 */
	public void notifyFirmwareUpdateErrorLoadingUpdate(Runnable afterCompletion);
	
	/**
	 * Unlike the other callbacks, this one has no completion for a failure case; the runnable is
	 * the only way to continue.
	 */
	public void waitUntilReady(Runnable actionWhenReady);
	
	/**
	 *   Choose a region from the list of possible regions.
	 *
	 * @param possibleRegions String[] of regions to choose from
	 * @param selectedRegionIndex index of selected region
	 * @param regionChosenCompletion code to execute after region is chosen
	 */
	public void chooseRegionFromRegions(String[] possibleRegions, int selectedRegionIndex, ChooseRegionCompletion regionChosenCompletion);
	
	/**
	 *   Confirm that the user really
	 *   wants to use the chosen region.
	 *
	 * @param region region to confirm
	 * @param confirmRegionCompletion code to execute after region is confirmed
	 */
	public void confirmRegion(String region, ConfirmRegionCompletion confirmRegionCompletion);

	/**
	 *   When setting a region, the user chose not to select
	 *   a new region.
	 */
	public void setRegionCancelled();
	
	/**
	 *   Notify that there has been an error loading the
	 *   list of regions.
	 *
	 * @param afterCompletion code to execute after a load region failure notification.
 	 */
	public void notifyLoadRegionFailureWithCompletion(Runnable afterCompletion);

	/**
	 *   Notify that the set region was successful.
	 *
	 * @param newRegion the region that was set
	 * @param afterCompletion Runnable to execute after completion.
 	 */
	public void notifySetRegionSuccess(String newRegion, Runnable afterCompletion);
	
	/**
	 *   Notify about a set region failure.
	 *
	 * @param attemptedRegion region that could not be set
	 * @param afterCompletion code to execute afterwards
	 */
	public void notifySetRegionFailure(String attemptedRegion, Runnable afterCompletion);
	
	/**
	 *   Called after set region success.
	 */

	public void afterSetRegionSuccess();
	
	/**
	 *   Called after firmware update.
	 */
	public void afterFirmwareUpdate(boolean updated);
	
	/**
	 *   Called after firmware update abort.
	 * 
	 */
	public void abortFirmwareUpdateInteraction();
	
	/**
	 *   Ask for the audio jack location.
	 * 
	 */
	public void promptAudioJackLocation();
	
	/**
	 *   Ask for audio reconfiguration.
	 * 
	 */
	public void promptAudioReconfiguration();
	
	/**
	 * This is called after autoconfigure completes regardless of whether
	 *   it was successful or not.
	 */
	public void autoConfigurationCompleted(boolean success, AudioConnectionParams audioConnectionParameters, int elapsedSeconds);
	
	/**
	 * 	This is called each time the auto configuration progresses.
	 */
	
	public void autoConfigurationProgress(boolean isPluggedIn, AudioConnectionParams audioConnectionParameters,
										  int configNum, int progressForConfig, int totalForConfig);
	/**
	 *   Ask the user to turn off auto rotation.
	 *
	 * @param afterCompletion code to execute afterwards
 	 */
	public void notifyAutoRotateOff(Runnable afterCompletion);
	
	/**
	 *   Firmware does not support setting the region.
	 */
	public void notifyFirmwareDoesNotSupportSetRegion();
	
}
