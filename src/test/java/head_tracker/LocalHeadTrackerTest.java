/*
 * Exercises LocalHeadTracker on frames read from ressources/images and on a uniformly dark frame.
 * One tracker is built once after the native library loads and is shared by all tests. The tests
 * check LED detection and its order, that mirroring the image breaks the chaining of neighbouring
 * LEDs, and the roll of the camera pose.
 */
package head_tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.highgui.Highgui;

public class LocalHeadTrackerTest {

	private static LocalHeadTracker tracker;

	@BeforeClass
	public static void loadTracker() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		tracker = new LocalHeadTracker();
	}

	private static Mat darkFrame() {
		// A 640x480 3-channel frame of even grey 30, which holds no LED.
		return new Mat(480, 640, CvType.CV_8UC3, new Scalar(30, 30, 30));
	}

	@Test
	public void detectsEveryLEDOfTheRigHighestFirst() {
		// 36.png: the whole rig in view
		Mat frame = Highgui.imread("ressources/images/36.png");
		List<ColoredImagePatchMatch> leds = tracker.getDetectedLEDs(frame);

		assertEquals(9, leds.size());
		for (int i = 0; i < leds.size(); i++) {
			// Detected LEDs come back ordered from number 8 down to 0.
			assertEquals(8 - i, leds.get(i).getLed());
			Point center = leds.get(i).getImagePatch().getCenter();
			// Each centre lands on a pure white pixel, the bulb, not the coloured halo. Mat.get
			// takes the row (y) first, then the column (x).
			assertArrayEquals(new double[] { 255, 255, 255 }, frame.get((int) Math.round(center.y), (int) Math.round(center.x)), 0);
		}
		// A frame without LEDs gives an empty list, not null.
		assertTrue(tracker.getDetectedLEDs(darkFrame()).isEmpty());
	}

	@Test
	public void chainsOnlyNeighboursWithinTheirTrainedOffsets() {
		// Mirrored, each LED lies left of its predecessor: no pair chains, one LED is left.
		Mat frame = Highgui.imread("ressources/images/36.png");
		// flipCode 1 mirrors the image left to right in place.
		Core.flip(frame, frame, 1);
		assertEquals(1, tracker.getDetectedLEDs(frame).size());
	}

	@Test
	public void cameraPoseGivesTheRoll() {
		// 22.png: roll 32 degrees, pitch and yaw 0
		Pose pose = tracker.getCameraPose(Highgui.imread("ressources/images/22.png"));
		// Each angle is checked in degrees within a tolerance of 2.
		assertEquals(32, pose.getRoll(), 2);
		assertEquals(0, pose.getPitch(), 2);
		assertEquals(0, pose.getYaw(), 2);
		// With no LEDs found, getCameraPose returns null.
		assertNull(tracker.getCameraPose(darkFrame()));
	}
}
