/*
 * Checks Pose with hand-built matrices. The first test reads roll, pitch and yaw from a 30-degree
 * rotation about x, then converts the pose to its OpenCV form and back. The second inverts an
 * identity-rotation pose. The native library is loaded first because Mats are created.
 */
package head_tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;

public class PoseTest {

	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/**
	 * Copies all elements in row-major order from (0,0), so a 3x3 Mat gives nine values.
	 */
	private static double[] values(Mat mat) {
		double[] values = new double[(int) mat.total()];
		mat.get(0, 0, values);
		return values;
	}

	@Test
	public void worldPoseGivesItsRollAndSurvivesTheOpenCvForm() {
		double roll = Math.toRadians(30);
		Mat rotation = Mat.eye(3, 3, CvType.CV_64F);
		// These puts set rows 1 and 2 of the identity, making it the rotation about x by 30
		// degrees: cos and -sin in row 1, sin and cos in row 2.
		rotation.put(1, 1, Math.cos(roll), -Math.sin(roll));
		rotation.put(2, 1, Math.sin(roll), Math.cos(roll));
		Mat translation = new MatOfDouble(1, 2, 3);

		// With the third argument true, this rotation reads back as roll 30 and pitch and yaw 0.
		Pose pose = new Pose(rotation, translation, true);
		assertEquals(30, pose.getRoll(), 1e-9);
		assertEquals(0, pose.getPitch(), 1e-9);
		assertEquals(0, pose.getYaw(), 1e-9);

		// Building a Pose from its OpenCV form must give back the original rotation and
		// translation.
		Pose rebuilt = new Pose(pose.getRotationOpenCv(), pose.getTranslationOpenCv());
		assertArrayEquals(values(rotation), values(rebuilt.getRotation()), 1e-12);
		assertArrayEquals(new double[] { 1, 2, 3 }, rebuilt.getTranslationArr(), 1e-12);
		assertEquals(30, rebuilt.getRoll(), 1e-9);
	}

	@Test
	public void inverseProjectionNegatesTheTranslation() {
		Pose pose = new Pose(Mat.eye(3, 3, CvType.CV_64F), new MatOfDouble(1, 2, 3));
		Mat rotation = new Mat();
		Mat translation = new Mat();
		// Fills the two empty Mats passed in. With identity rotation, the inverse translation is
		// -t, here (-1, -2, -3).
		pose.getInverseProjectionOpenCv(rotation, translation);
		assertArrayEquals(new double[] { -1, -2, -3 }, values(translation), 1e-12);
		assertArrayEquals(values(Mat.eye(3, 3, CvType.CV_64F)), values(rotation), 1e-12);
	}
}
