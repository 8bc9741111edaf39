/*
 * Shows each step of device configuration, firmware update and region setting as an Android alert
 * dialog, building them through the helper methods at the end, which forward to UgiUiUtil with the
 * Ugi's current activity as context. Dialogs that must later be changed or dismissed are kept in
 * three handle fields, one each for auto-configuration, firmware update and region setting. Each
 * hide path dismisses the stored dialog without running its completion, then nulls the field so
 * the next call builds a new one. Caller-supplied Runnables and completion objects are attached to
 * dialog buttons rather than run here. setUgi must be called before any other method, since nearly
 * all of them read ugi.
 */
package com.nordalio.api;

import android.app.AlertDialog;
import android.content.Context;

public class UgiDefaultConfigurationUi implements UgiConfigurationDelegate 
{
	/**
	 * Set only through setUgi; getContext and most callbacks dereference it, so it must be
	 * non-null before any dialog is shown.
	 */
	private Ugi ugi;
	@Override public Ugi getUgi() {return ugi;}
	@Override public void setUgi(Ugi value) {ugi = value;}
	private final String DEFAULT_BUTTON_TEXT = "";
	
	
	public UgiDefaultConfigurationUi() {}
	
	@Override
	public void waitUntilReady(Runnable completion)
	{
		// Just wait until the UGI's first activity has started.
		ugi.waitForFirstActivity(completion);
	}
	
	
	@Override public void notifyAutoRotateOff(Runnable completion)
	{
		// The completion is not run here but handed to the dialog, so the caller continues from
		// the dialog's button.
		showOk(
				"warning",
				"Your device's auto-rotation setting is turned OFF, which means the screen will not automatically rotate right-side-up. " +
				"If you would like the screen to rotate automatically, please go to your Settings application and select Auto-rotate in the Display section.",
				"",
				completion);
	}

	
	@Override public void promptAudioJackLocation()
	{
		// The preference's integer value becomes the preselected row, so the three choice strings
		// must stay in the same order as the AudioJackLocation integer values.
		final Ugi.AudioJackLocation audioJackLocation = getUgi().getAudioJackLocationPreference();
		
		showChoices("Audio Jack", "Audio Jack Location", "set", DEFAULT_BUTTON_TEXT,
			new String[]{"Detect automatically", "Top of device", "Bottom of device"},
			audioJackLocation.getInt(),
			new UgiUiUtil.ShowChoicesCompletion()
			{
				@Override public void exec(int choiceIndex, String choice)
				{
					// The chosen row index is mapped straight back through fromInt, e.g. picking
					// "Top of device" gives index 1 and fromInt(1); cancel has a null completion,
					// so cancelling leaves the preference as it was.
					Ugi.AudioJackLocation newAudioJackLocation = Ugi.AudioJackLocation.fromInt(choiceIndex);
					getUgi().setAudioJackLocation(newAudioJackLocation);
				}
			},
			null);
	}
	
	
	/***************************************************************************
	Autoconfiguration
	 ***************************************************************************/

	private Object acAlertDialog;
	
	/**
	 * Safe to call when no dialog is shown; nulling the handle makes the next progress callback
	 * create a new dialog instead of updating a dismissed one.
	 */
	private void hideAutoConfigAlert()
	{
		if(acAlertDialog != null)
		{
			dismissAlertWithoutCallingCompletion(acAlertDialog);
			acAlertDialog = null;
		}
	}
	
	
	@Override public void autoConfigurationProgress(boolean isPluggedIn, AudioConnectionParams params, int configNum, int progressForConfig, int totalForConfig)
	{
		if (isPluggedIn)
		{
			// E.g. configNum 3, progress 5 of 12, sample rate 44100 and 8 samples per bit end the
			// message with "Trying #3: 5/12 (44100, 8)".
			final String message = "Determining the best settings for this Android device.\n" +
				"This configuration will only be done once, and takes 1-2 minutes.\n\n" +
				"Trying #" + configNum + ": " + progressForConfig + "/" + totalForConfig +
				" (" + params.getSampleRate() + ", " + params.getSamplesPerBit() + ")";
			
			// The first progress call creates the dialog, with a null button title and no
			// completion; later calls only replace its text.
			if(acAlertDialog == null)
			{
				acAlertDialog = showOk("automatic configuration", message, null, null);
			}
			else
			{
				updateAlert(acAlertDialog, message);
			}
		}
		else
		{
			// Unplugging hides the dialog; if progress resumes, a new one is created because the
			// handle is null again.
			hideAutoConfigAlert();
		}
	}

	
	@Override public void autoConfigurationCompleted(boolean success, AudioConnectionParams params, int elapsedSeconds)
	{
		// The progress dialog is removed first so the result is not stacked on it; the result
		// dialog is not stored, so no later hide call dismisses it.
		hideAutoConfigAlert();
		
		String message;
		if(success)
		{
			message = "success: " + elapsedSeconds + " seconds" +
					" (" + params.getSampleRate() + ", " + params.getSamplesPerBit() + ")";
		}
		else
		{
			message = "failure";
		}
		
		showOk("automatic configuration", message, DEFAULT_BUTTON_TEXT, null);
	}
	
	@Override public void promptAudioReconfiguration()
	{
		Ugi.AudioConfigurationSource infoSource = getUgi().getAudioConfigurationSource();
		
		// Any source other than the three checked below, including null, is shown as "Unknown".
		String source = "Unknown";
		if(infoSource == Ugi.AudioConfigurationSource.Local)
		{
			source = "Local";
		}
		else if(infoSource == Ugi.AudioConfigurationSource.Server)
		{
			source = "Server";
		}
		else if(infoSource == Ugi.AudioConfigurationSource.AutoConfig)
		{
			source = "Automatic Configuration";
		}
		
		showOkCancel(
			"Audio Configuration",
			"If you are having connection problems, reconfiguring may help." +
			"\n\nConfiguration is currently from " + source,
			"reconfigure",
			DEFAULT_BUTTON_TEXT,
			new Runnable()
			{
				@Override public void run() {
					// Only the reconfigure button forces reconfiguration; the cancel side has a
					// null completion, so it just closes.
					getUgi().forceAudioReconfiguration();
					return;
				}
			},
			null);
	}

	
	/***************************************************************************
	Firmware update
	 ***************************************************************************/
	
	private Object fuAlertDialog;
	/**
	 * Records whether the current fuAlertDialog was built with a cancel button, so
	 * updateFirmwareUpdateProgress can tell when it must be rebuilt without one.
	 */
	private boolean fuAlertViewHasCancel;
	
	@Override public boolean getDoAutomaticFirmwareUpdate()
	{
		return true;
	}
	
	private void hideFirmwareUpdateAlert()
	{
		if(fuAlertDialog != null)
		{
			dismissAlertWithoutCallingCompletion(fuAlertDialog);
			fuAlertDialog = null;
		}
	}
	
	
	@Override public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo info, Runnable updateCompletion, Runnable cancelCompletion, final Runnable postponeCompletion)
	{
		// Any earlier firmware dialog is dismissed without its completion; storing the prompt lets
		// abortFirmwareUpdateInteraction or a later progress alert dismiss it.
		hideFirmwareUpdateAlert();
		
		fuAlertDialog = showOkCancel(
				"grokker update", 
				"An update is available\n" +
						"Version: " + info.getSoftwareVersionMajor() + "." + info.getSoftwareVersionMinor() + "." + info.getSoftwareVersionBuild() +
						"\n" + info.getNotes(),
				"update", 
				"later", 
				updateCompletion, 
				cancelCompletion);
	}

	
	@Override public void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion)
	{
		showOk("grokker update", "can't load update", DEFAULT_BUTTON_TEXT, completion);
	}

	@Override public void notifyFirmwareUpdateErrorStartingUpdate(Runnable completion)
	{
		showOk("grokker update", "error starting update", DEFAULT_BUTTON_TEXT, completion);
	}

	
	@Override public void displayFirmwareUpdateProgress(Runnable cancelCompletion)
	{
		showProgressAlert("starting update...", cancelCompletion);
	}
	
	
	private void showProgressAlert(String initialMessage, Runnable cancelCompletion)
	{
		hideFirmwareUpdateAlert();
		// Set together with the new dialog so the flag always describes the dialog now held in
		// fuAlertDialog.
		fuAlertViewHasCancel = (cancelCompletion != null);
		
		// There is no OK button or completion; a cancel title is given only when a
		// cancelCompletion exists.
		fuAlertDialog = showOkCancel(
				"grokker update",
				initialMessage,
				null,
				(cancelCompletion != null) ? DEFAULT_BUTTON_TEXT : null,
				null,
				cancelCompletion);
	}

	
	@Override public void updateFirmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel)
	{
		// amountTotal must be nonzero because of the integer division; e.g. 37 of 200 gives 3700 /
		// 200 = 18, shown as "18%".
		final String progress = (amountDone * 100) / amountTotal + "%";
		
		// The dialog is rebuilt at most once: after rebuilding without cancel the flag is false,
		// so later calls update in place whatever canCancel says.
		if(canCancel || ! fuAlertViewHasCancel)
		{
			updateAlert(fuAlertDialog, progress);
		}
		else
		{
			// Cancelling is no longer allowed: replace the alert with one that has no cancel button
			showProgressAlert(progress, null);
		}
	}
	
	
	@Override public void notifyFirmwareUpdateSuccess(int seconds, Runnable completion)
	{
		hideFirmwareUpdateAlert();
		
		// The version is read from ugi, so it reflects the firmware the reader reports after the
		// update.
		final String message = "update successful\n" + seconds + " seconds" +
				"\nversion: " + ugi.getFirmwareVersionMajor() + "." + ugi.getFirmwareVersionMinor() + "." + ugi.getFirmwareVersionBuild();
		showOk("grokker update", message, DEFAULT_BUTTON_TEXT, completion);
	}
	
	
	@Override public void notifyFirmwareUpdateFailure(boolean mustRetry, Runnable retryCompletion, Runnable cancelCompletion)
	{
		hideFirmwareUpdateAlert();
		
		// A retry button appears only with a retryCompletion, and no cancel title when mustRetry;
		// this dialog is not stored, so abortFirmwareUpdateInteraction does not dismiss it.
		showOkCancel(
				"grokker update",
				"update failed",
				(retryCompletion != null) ? "try again" : null,
				!mustRetry ? DEFAULT_BUTTON_TEXT : null,
				retryCompletion,
				cancelCompletion);
	}

	
	@Override public void abortFirmwareUpdateInteraction()
	{
		hideFirmwareUpdateAlert();
	}
	
	@Override public void afterFirmwareUpdate(boolean updated)
	{
	}

	
	/***************************************************************************
	Set Region
	 ***************************************************************************/

	private Object srAlertDialog;
	
	@Override public void notifyLoadRegionFailureWithCompletion(final Runnable retryCompletion)
	{
		// The handle lets setRegionCancelled dismiss this dialog; retryCompletion is called
		// unconditionally, so it must not be null.
		srAlertDialog = showOk("set region",
			"Before using a new Grokker you must choose the region of the world for it to operate in. This requires Internet connectivity",
			"try again",
			new Runnable() { public void run() {
				// Cleared before retrying so a later setRegionCancelled does not try to dismiss a
				// dialog that is already gone.
				srAlertDialog = null;
				retryCompletion.run();
			}});
	}

	
	@Override public void chooseRegionFromRegions(String[] regionNames, int selectedIndex, final ChooseRegionCompletion completion)
	{
		getUgi().getRegionName();
		
		// When the user must set a region the cancel title is null; otherwise a cancel title is
		// given.
		srAlertDialog = showChoices(
			"Set region",
			"Please choose the region you are using the Grokker in",
			"set",
			ugi.getUserMustSetRegion() ? null : DEFAULT_BUTTON_TEXT,
			regionNames,
			selectedIndex,
			new UgiUiUtil.ShowChoicesCompletion() {
				public void exec(int choiceIndex, String choice) {
					// The handle is cleared first, then the completion gets the chosen region
					// name, not its index.
					srAlertDialog = null;
					completion.exec(choice);
				}},
			null);
	}

	
	/**
	 * Dismisses whichever region dialog is held, without running its completion.
	 */
	@Override public void setRegionCancelled() {
		if(srAlertDialog != null){
			dismissAlertWithoutCallingCompletion(srAlertDialog);
			srAlertDialog = null;
		}
	}

	
	@Override public void afterSetRegionSuccess()
	{
	}
	

	@Override public void confirmRegion(String regionName, final ConfirmRegionCompletion completion)
	{
		// Both buttons report to the same completion: true for the "set region" button, false for
		// cancel.
		srAlertDialog = showOkCancel(
			"set region",
			"Setting a region other than the region you are operating in is illegal",
			"set region",
			DEFAULT_BUTTON_TEXT,
			new Runnable() { public void run() { completion.exec(true); }},
			new Runnable() { public void run() { completion.exec(false); }});
	}
	
	@Override public void notifySetRegionSuccess(String regionName, Runnable completion)
	{
		srAlertDialog = showOk("set region", "Set region to " + regionName, "continue", completion);
	}

	
	@Override public void notifySetRegionFailure(String regionName, Runnable completion)
	{
		// Only the retry path gets a completion; there is no cancel title or cancel completion.
		srAlertDialog = showOkCancel("set region", "Error setting region " + regionName, "try again", null, completion, null);
	}

	
	@Override public void notifyFirmwareDoesNotSupportSetRegion()
	{
		// Not stored in srAlertDialog, so setRegionCancelled does not dismiss it.
		showOk("set region", "This firmware version does not support region setting. Please update the firmware first.", DEFAULT_BUTTON_TEXT, null);
	}
	
	
	/***************************************************************************
	Action Progress Display
	 ***************************************************************************/

	@Override public void startBackgroundAction(WaitingCauses cause)
	{
		// Causes not listed below leave the text empty.
		String text = "";
		if(cause == WaitingCauses.LoadingFirmwareUpdate)
		{
			text = "loading update";
		}
		else if (cause == WaitingCauses.LoadingRegions)
		{
			text = "loading regions";
		}
		else if (cause == WaitingCauses.SettingRegion)
		{
			text = "setting region";
		}
		else if (cause == WaitingCauses.StartingUpdate)
		{
			text = "starting update";
		}
		else if (cause == WaitingCauses.LoadingDeviceList)
		{
			text = "loading device info";
		}
		
		// No cancel completion is given; hideWaiting takes no handle, so start and finish are
		// paired only by call order.
		showWaiting(text);
	}

	@Override public void finishBackgroundAction() {
		hideWaiting();
	}
	
	
	/***************************************************************************
	Interaction help methods.
	 ***************************************************************************/

	public Context getContext()
	{
		// Fetched on every call, so each dialog attaches to whatever activity is current at that
		// moment.
		return ugi.getCurrentActivity();
	}

	/**
	 * The title parameter is accepted to match the other helpers; the returned Object is the
	 * dialog handle that the callers store.
	 */
	public Object showChoices(final String title,
			final String message,
			final String actionButtonTitle,
			final String cancelButtonTitle,
			final String[] choices,
			final int initialSelectedIndex,
			final UgiUiUtil.ShowChoicesCompletion actionCompletion,
			final Runnable cancelCompletion)
	{
		return UgiUiUtil.showChoices(getContext(), message, actionButtonTitle, cancelButtonTitle, choices, initialSelectedIndex, actionCompletion, cancelCompletion);
	}

	public Object showOkCancel(final String title,
			final String message,
			final String okButtonTitle,
			final String cancelButtonTitle,
			final Runnable completion,
			final Runnable cancelCompletion)
	{
		return UgiUiUtil.showOkCancel(getContext(), title, message, okButtonTitle, cancelButtonTitle, completion, cancelCompletion);
	}
	
	public Object showOk(final String title, final String message, final String okButtonTitle, final Runnable completion)
	{
		return UgiUiUtil.showOk(getContext(), title, message, okButtonTitle, completion);
	}


	public void dismissAlertWithoutCallingCompletion(Object alertDialog)
	{
		// The handle is cast to AlertDialog, so only values returned by the show helpers may be
		// passed here or to updateAlert.
		UgiUiUtil.dismissAlertWithoutCallingCompletion((AlertDialog) alertDialog);
	}
	
	public void updateAlert(Object alertDialog, String message)
	{
		UgiUiUtil.updateAlert((AlertDialog) alertDialog, message);
	}

	public void showWaiting(String message, Runnable cancelCompletion)
	{
		UgiUiUtil.showWaiting(getContext(), message, cancelCompletion);
	}

	public void showWaiting(String message)
	{
		UgiUiUtil.showWaiting(getContext(), message);
	}
	
	public void hideWaiting()
	{
		UgiUiUtil.hideWaiting();
	}
	
}
