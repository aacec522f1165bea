/*
 * STAND-IN for the cockpit camera and its LED rig, a device that is not rebuilt here. It writes
 * what the tracker reads from them: ressources/trained-led-data (the rig's trained data, through
 * TrainingData's own serialization) and ressources/images/<name>, the 640x480 frame the head-worn
 * camera sees at each pose that CreateTestDatasetMain lists. Run from the repo root:
 * mvn compile exec:exec@rig
 */
import de.daltato.fsr.headtracker.TrainingData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;

public class CockpitRig {
	// filename, roll, pitch, yaw in degrees, as listed by createDatasetSimulator and
	// createDatasetTestenvironment1
	private static final String[] POSES = { "13 2 0 0", "15 7 0 0", "18 12 0 0", "19 17 0 0", "20 22 0 0", "21 27 0 0",
			"22 32 0 0", "24 37 0 0", "26 42 0 0", "27 47 0 0", "32 -3 -16 0", "31 -3 -11 0", "29 -3 -6 0", "28 -3 -1 0",
			"33 -3 4 0", "34 -3 9 0", "35 -3 14 0", "43 -1 0 -29", "42 -1 0 -24", "41 -1 0 -19", "40 -1 0 -14",
			"39 -1 0 -9", "37 -1 0 -4", "36 -1 0 0", "44 -1 0 4", "45 -1 0 9", "46 -1 0 14", "61 0 0 0", "56 5 0 0",
			"57 10 0 0", "58 15 0 0", "59 20 0 0", "60 25 0 0", "62 0 0 0", "63 0 5 0", "64 0 10 0", "65 0 15 0",
			"66 0 20 0", "67 0 0 0", "68 0 0 -5", "69 0 0 -10", "70 0 0 -15" };

	// halo colour of LED 0 to 8 as R, G, B; each value stays under the tracker's 245 for a bulb
	private static final double[][] COLOURS = { { 230, 40, 40 }, { 230, 130, 20 }, { 210, 210, 30 }, { 40, 220, 40 },
			{ 30, 200, 200 }, { 40, 60, 230 }, { 140, 40, 220 }, { 220, 30, 200 }, { 230, 100, 170 } };

	private static final double[] DISTORTION_MATRIX_VALUES = { 0.07444480392067945, -0.7817175834131075, 0, 0, 2.65433773093283 };

	private static final double[][] CAMERA_MATRIX_VALUES = { { 702.1458656346429, 0, 319.5 }, { 0, 702.1458656346429, 239.5 }, { 0, 0, 1 } };

	private static final int HIST_SIZE = 32;

	public static void main(String[] args) throws IOException {
		// A single-file program has a class loader of its own, which cannot bind the native for
		// OpenCV's classes; the jar's own loader binds it for them.
		nu.pattern.OpenCV.loadLocally();

		// World frame in OpenCV axes (x right, y down, z ahead), origin 59 below and 22 ahead of the
		// camera at the neutral pose: a row of 9 LEDs bent towards the camera at both ends.
		Point3[] worldCoordinates = new Point3[COLOURS.length];
		for (int i = 0; i < worldCoordinates.length; i++) {
			double x = -20 + 5 * i;
			worldCoordinates[i] = new Point3(x, -58 + x * x / 96, 45 - x * x / 48);
		}

		Mat cameraMatrix = new Mat(new Size(3, 3), CvType.CV_64F);
		for (int i = 0; i < CAMERA_MATRIX_VALUES.length; i++)
			cameraMatrix.put(i, 0, CAMERA_MATRIX_VALUES[i]);
		MatOfDouble distortionMatrix = new MatOfDouble(DISTORTION_MATRIX_VALUES);

		int[] minDistX = new int[COLOURS.length - 1];
		int[] minDistY = new int[COLOURS.length - 1];
		int[] maxDistX = new int[COLOURS.length - 1];
		int[] maxDistY = new int[COLOURS.length - 1];
		java.util.Arrays.fill(minDistX, Integer.MAX_VALUE);
		java.util.Arrays.fill(minDistY, Integer.MAX_VALUE);
		java.util.Arrays.fill(maxDistX, Integer.MIN_VALUE);
		java.util.Arrays.fill(maxDistY, Integer.MIN_VALUE);

		new File("ressources/images").mkdirs();
		for (String line : POSES) {
			String[] values = line.split(" ");
			Point[] leds = project(worldCoordinates, Double.parseDouble(values[1]), Double.parseDouble(values[2]),
					Double.parseDouble(values[3]), cameraMatrix, distortionMatrix);

			// the offset from LED i to LED i+1 over the listed poses that show both
			for (int i = 0; i < leds.length - 1; i++) {
				if (!inFrame(leds[i]) || !inFrame(leds[i + 1]))
					continue;
				minDistX[i] = Math.min(minDistX[i], (int) Math.floor(leds[i + 1].x - leds[i].x));
				minDistY[i] = Math.min(minDistY[i], (int) Math.floor(leds[i + 1].y - leds[i].y));
				maxDistX[i] = Math.max(maxDistX[i], (int) Math.ceil(leds[i + 1].x - leds[i].x));
				maxDistY[i] = Math.max(maxDistY[i], (int) Math.ceil(leds[i + 1].y - leds[i].y));
			}

			// dark cockpit, each LED a coloured halo around a small white bulb
			Mat frame = new Mat(480, 640, CvType.CV_8UC3, new Scalar(30, 30, 30));
			for (int i = 0; i < leds.length; i++)
				Core.circle(frame, round(leds[i]), 20, new Scalar(COLOURS[i][2], COLOURS[i][1], COLOURS[i][0]), -1);
			for (Point led : leds)
				Core.circle(frame, round(led), 4, new Scalar(255, 255, 255), -1);
			Highgui.imwrite("ressources/images/" + values[0] + ".png", frame);
		}

		// Each histogram is the halo's intensity-normalised colour, one bin over 0..1 per channel,
		// min-max normalised: 1 in that bin, 0 elsewhere.
		Mat[][] hists = new Mat[COLOURS.length][3];
		for (int led = 0; led < COLOURS.length; led++) {
			double intensity = COLOURS[led][0] + COLOURS[led][1] + COLOURS[led][2];
			for (int channel = 0; channel < 3; channel++) {
				float[] hist = new float[HIST_SIZE];
				hist[(int) (HIST_SIZE * COLOURS[led][channel] / intensity)] = 1;
				hists[led][channel] = new MatOfFloat(hist);
			}
		}

		TrainingData trainingData = new TrainingData(hists, minDistX, minDistY, maxDistX, maxDistY, worldCoordinates);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("ressources/trained-led-data"));
		out.writeObject(trainingData);
		out.close();
	}

	/**
	 * The camera pose as createDatasetSimulator computes it, inverted as getCameraPose inverts it,
	 * then projected.
	 */
	private static Point[] project(Point3[] worldCoordinates, double roll, double pitch, double yaw, Mat cameraMatrix,
			MatOfDouble distortionMatrix) {
		Mat basisExchangeOpenCVToEuropeanCartesian = Mat.zeros(new Size(3, 3), CvType.CV_64F);
		basisExchangeOpenCVToEuropeanCartesian.put(0, 0, 0., 0., 1., -1., 0., 0., 0., 1., 0.);

		Mat rotation = new Mat();
		Calib3d.Rodrigues(new MatOfDouble(Math.toRadians(roll), Math.toRadians(pitch), Math.toRadians(yaw)), rotation);
		Core.gemm(basisExchangeOpenCVToEuropeanCartesian.t(), rotation, 1, new Mat(), 0, rotation);
		Core.gemm(rotation, basisExchangeOpenCVToEuropeanCartesian, 1, new Mat(), 0, rotation);

		// camera position d + R * dc
		Mat position = new Mat();
		Core.gemm(rotation, new MatOfDouble(-1, -6, -11), 1, new MatOfDouble(1, -53, -11), 1, position);

		// extrinsics R^T and -R^T * position
		Mat rVec = new Mat();
		Mat tVec = new Mat();
		Calib3d.Rodrigues(rotation.t(), rVec);
		Core.gemm(rotation.t(), position, -1, new Mat(), 0, tVec);

		MatOfPoint2f imagePoints = new MatOfPoint2f();
		Calib3d.projectPoints(new MatOfPoint3f(worldCoordinates), rVec, tVec, cameraMatrix, distortionMatrix, imagePoints);
		return imagePoints.toArray();
	}

	private static boolean inFrame(Point p) {
		return p.x >= 0 && p.x < 640 && p.y >= 0 && p.y < 480;
	}

	private static Point round(Point p) {
		return new Point(Math.round(p.x), Math.round(p.y));
	}
}
