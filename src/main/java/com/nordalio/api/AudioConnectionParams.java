package com.nordalio.api;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;

/**
 * This class allows you to make changes to audio connection parameters while your app
 * is running.
 *
 * Particularly for Android, a particular combination of SamplesPerBit and SampleRate values
 * will result in optimal performance.
 */
public class AudioConnectionParams {

	/**
	 *
	 * The connection type to use for debugging.  These are used internally to this SDK.
	 * You probably don't want to set the debugType property yourself.
	 */
	public enum DebugConnectionTypes {
		/**
		 * Don't use a debugging connection type.
		 */
		NONE,
		HANDSHAKE_1,
		HANDSHAKE_2,
		FIRST_DATA;

		/**
		 * Indexed by numeric value, so table[n] is the constant whose getNumericValue() is n; for
		 * example table[2] is HANDSHAKE_2. Keep it in step with getNumericValue.
		 */
		static DebugConnectionTypes table[] = {NONE, HANDSHAKE_1, HANDSHAKE_2, FIRST_DATA};

		/**
		 * Numbers are spelled out rather than taken from ordinal(), so reordering the constants
		 * leaves them unchanged; NONE and anything unlisted give 0.
		 */
		int getNumericValue() {
			return
					this == HANDSHAKE_1 ? 1 :
							this == HANDSHAKE_2 ? 2 :
									this == FIRST_DATA ? 3 :
											0;
		}
	}
	;

	private int sampleRate;

	/**
	 * The sampleRate property sets the number of samples per second.  Set this at 44100
	 * or 48000 only.
	 *
	 * @return the sampleRate
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Set the sampleRate property only to 44100 or to 48000.
	 *
	 * @param sampleRate
	 */
	public void setSampleRate(int sampleRate) {
		// Any int is stored here; the 44100/48000 rule is not checked.
		this.sampleRate = sampleRate;
	}

	private int samplesPerBit;

	/**
	 * The number of audio samples per bit.
	 *
	 * @return the samplesPerBit
	 */
	public int getSamplesPerBit() {
		return samplesPerBit;
	}

	/**
	 * This allows you to change the number of samples per bit.
	 *
	 * @param samplesPerBit the samplesPerBit to set
	 */
	public void setSamplesPerBit(int samplesPerBit) {
		this.samplesPerBit = samplesPerBit;
	}

	private int sampleAveragingPeriod1;

	/**
	 * Non-zero turns on demodulator averaging; zero turns it off.
	 *
	 * @return the sampleAveragingPeriod1
	 */
	public int getSampleAveragingPeriod1() {
		return sampleAveragingPeriod1;
	}

	/**
	 * @param sampleAveragingPeriod1 the sampleAveragingPeriod1 to set
	 */
	public void setSampleAveragingPeriod1(int sampleAveragingPeriod1) {
		this.sampleAveragingPeriod1 = sampleAveragingPeriod1;
	}

	private int sampleAveragingPeriod2;

	/**
	 * Second averaging period; zero turns this type of averaging off.
	 *
	 * @return the sampleAveragingPeriod2
	 */
	public int getSampleAveragingPeriod2() {
		return sampleAveragingPeriod2;
	}

	/**
	 *
	 * @param sampleAveragingPeriod2 the sampleAveragingPeriod2 to set
	 */
	public void setSampleAveragingPeriod2(int sampleAveragingPeriod2) {
		this.sampleAveragingPeriod2 = sampleAveragingPeriod2;
	}

	private DebugConnectionTypes debugType;

	/**
	 * Set this to one of the DEBUG connection types to use for testing.
	 *
	 * @return type of debug mode connection
	 */
	public DebugConnectionTypes getDebugType() {
		return debugType;
	}

	/**
	 *
	 * @param debugType
	 */
	public void setDebugType(DebugConnectionTypes debugType) {
		this.debugType = debugType;
	}

	private int debugSampleCount;

	public int getDebugSampleCount() {
		return debugSampleCount;
	}

	public void setDebugSampleCount(int debugSampleCount) {
		this.debugSampleCount = debugSampleCount;
	}

	private int numInputBuffers;

	public int getNumInputBuffers() {
		return numInputBuffers;
	}

	public void debugSetNumInputBuffers(int numInputBuffers) {
		this.numInputBuffers = numInputBuffers;
	}

	private int inputBufferSize;

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	public void debugSetInputBufferSize(int inputBufferSize) {
		this.inputBufferSize = inputBufferSize;
	}

	private int numOutputBuffers;
	public int getNumOutputBuffers() {
		return numOutputBuffers;
	}
	public void debugSetNumOutputBuffers(int numOutputBuffers) {
		this.numOutputBuffers = numOutputBuffers;
	}

	private int outputBufferSize;
	public int getOutputBufferSize() {
		return outputBufferSize;
	}
	public void debugSetOutputBufferSize(int outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}

	// Default Values
	private static int defaultSampleRate;
	/**
	 * These defaults are shared by all instances and stay zero until initDefaults runs.
	 */
	private static int defaultSamplesPerBit;
	private static int defaultNumInputBuffers;
	private static int defaultNumOutputBuffers;
	private static int defaultInputBufferSize;
	private static int defaultOutputBufferSize;


	/**
	 * Initializes Defaults, using the device's native audio properties where the
	 * Android version provides them.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void initDefaults() {
		// Baseline values that the branches below may overwrite.
		defaultSampleRate = 44100;
		defaultSamplesPerBit = 12;

		// AudioManager.getProperty exists only from API 17. Jni.audioManager must be set before
		// the first instance is built on such devices, and Integer.valueOf throws
		// NumberFormatException on null or non-numeric text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Both properties describe the output path; this one frame count sizes both the input
			// and output buffers below.
			int nativeInputBufferSize =
					Integer.valueOf(Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
			int nativeInputSampleRate =
					Integer.valueOf(Jni.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));

			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = nativeInputBufferSize;

			defaultNumInputBuffers = 1;
			defaultInputBufferSize = nativeInputBufferSize;

			// Any other native rate keeps 44100; for example, 96000 gives 44100.
			if (nativeInputSampleRate == 48000) {
				defaultSampleRate = 48000;
			}
			defaultSamplesPerBit = 12;
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {    // API 16

			// API 16 uses one 256-frame buffer each way.
			defaultNumOutputBuffers = 1;
			defaultOutputBufferSize = 256;

			defaultNumInputBuffers = 1;
			defaultInputBufferSize = 256;

			defaultSamplesPerBit = 12;
		} else {
			// Older releases use three 256-frame buffers each way.
			defaultNumInputBuffers = 3;
			defaultInputBufferSize = 256;
			defaultNumOutputBuffers = 3;
			defaultOutputBufferSize = 256;

			defaultSamplesPerBit = 12;
		}
	}

	/**
	 * Creates a new instance of the {@link AudioConnectionParams} class.
	 * The initializer establishes reasonable values -
	 * based on the type of device running your app- for the connection parameters.
	 */
	AudioConnectionParams() {

		// Every branch sets this to 1 or 3, so zero means the defaults were never set. If parsing
		// throws, it stays zero and the next construction retries.
		if (defaultNumInputBuffers == 0) {
			AudioConnectionParams.initDefaults();
		}

		sampleRate = defaultSampleRate;
		samplesPerBit = defaultSamplesPerBit;
		sampleAveragingPeriod1 = 0;
		sampleAveragingPeriod2 = 0;

		debugType = DebugConnectionTypes.NONE;
		debugSampleCount = 0;

		numInputBuffers = defaultNumInputBuffers;
		inputBufferSize = defaultInputBufferSize;
		numOutputBuffers = defaultNumOutputBuffers;
		outputBufferSize = defaultOutputBufferSize;

	}

	@Override
	public String toString() {
		// The output begins with a separator and leaves out the debug fields; "input buffers:
		// 1/256" means count/size.
		return ", samples/bit: " + samplesPerBit +
                ", samples/second: " + sampleRate +
                ", sample averaging: " + sampleAveragingPeriod1 + "/" + sampleAveragingPeriod2 +
				", input buffers: " + numInputBuffers + "/" + inputBufferSize +
				", output buffers: " + numOutputBuffers + "/" + outputBufferSize;
	}


}
