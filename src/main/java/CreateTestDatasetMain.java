/*
 * Builds two labelled pose datasets from stored head images and writes each one to its own XML
 * file. For every listed image, the expected rotation in degrees becomes a rotation matrix. That
 * matrix rotates a fixed control-point offset, and adding a fixed origin offset gives the expected
 * translation. The image is then run through the LED detector. Each detected LED is paired with
 * its image position and its world coordinate from the tracker's training data, and the result is
 * added as one Picture to a Dataset that also carries the shared camera matrix and distortion
 * coefficients.
 */
import de.daltato.fsr.headtracker.TrainingData;

import head_tracker.ColoredImagePatchMatch;
import head_tracker.LocalHeadTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.highgui.Highgui;

public class CreateTestDatasetMain {
	/**
	 * Set by each dataset method before its loop and read by addToDataset; while still null, any
	 * call to addToDataset fails on the detector call.
	 */
	private static LocalHeadTracker headTracker;
	/**
	 * Supplies each LED's world coordinate by LED number; it is taken from the current head
	 * tracker.
	 */
	private static TrainingData trainingData;
	
	/**
	 * Five distortion coefficients; both dataset methods store them as a 5x1 column in the
	 * Dataset.
	 */
	private final static double[] DISTORTION_MATRIX_VALUES = { 0.07444480392067945, -0.7817175834131075,
			0, 0, 2.65433773093283 };
	
	/**
	 * Row-major 3x3 intrinsic matrix; the dataset methods copy row i into row i of a CV_64F Mat.
	 */
	private final static double[][] CAMERA_MATRIX_VALUES = {
			{ 702.1458656346429, 0, 319.5 },
			{ 0, 702.1458656346429, 239.5 },
			{ 0, 0, 1 } };
	
	/**
	 * Degrees to radians, e.g. 90 gives PI/2; applied to the listed angles before the rotation
	 * vector is built.
	 */
	private static final double toRadians(double degree){
		return degree * Math.PI / 180.0;
	}
	
	public static void main(String[] args) throws ParserConfigurationException, FileNotFoundException, TransformerFactoryConfigurationError, TransformerException {
		// The native OpenCV library must be loaded before any Mat is created, so this call stays
		// first.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		// Each call writes its own XML file; the second call replaces the static tracker and
		// training data set by the first.
		createDatasetSimulator();
		createDatasetTestenvironment1();
	}
	
	public static void createDatasetSimulator() throws FileNotFoundException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException{
		Mat cameraMatrix = new Mat(new Size(3, 3), CvType.CV_64F);
		// put(i, 0, row) writes the three values of row i starting at column 0.
		for(int i = 0; i < CAMERA_MATRIX_VALUES.length; i++){
			cameraMatrix.put(i, 0, CAMERA_MATRIX_VALUES[i]);
		}
		// fromArray makes a 5x1 single-channel column.
		MatOfDouble distortionMatrix = new MatOfDouble();
		distortionMatrix.fromArray(DISTORTION_MATRIX_VALUES);
		
		File xmlFile = new File("ressources/input-data.xml");
		// The list starts empty and is filled in place through addPicture in addToDataset.
		Dataset dataset = new Dataset(new LinkedList<Picture>(), cameraMatrix, distortionMatrix);
		XmlInterface xmlInterface = new XmlInterface();
		
		// A fresh tracker for each dataset; its training data supplies the LED world coordinates.
		headTracker = new LocalHeadTracker();
		trainingData = headTracker.getTrainingData();		

		//transform world-coordinate system into cartesian coordinates or rather back...
		Mat basisExchangeOpenCVToEuropeanCartesian = Mat.zeros(new Size(3, 3), CvType.CV_64F);
		// These rows give B, which maps (x, y, z) to (z, -x, y); B is orthogonal, so its inverse
		// is its transpose and maps (X, Y, Z) to (-Y, Z, X).
		double[] row0 = {0., 0., 1.};
		double[] row1 = {-1., 0., 0.};
		double[] row2 = {0., 1., 0.};
		basisExchangeOpenCVToEuropeanCartesian.put(0, 0, row0);
		basisExchangeOpenCVToEuropeanCartesian.put(1, 0, row1);
		basisExchangeOpenCVToEuropeanCartesian.put(2, 0, row2);
		Mat basisExchangeEuropeanCartesianToOpenCV = basisExchangeOpenCVToEuropeanCartesian.inv();
		
		// Arguments are the file name, three translations given as zero and overwritten in the
		// loop, then roll, pitch and yaw in degrees.
		InputPicture[] inputs = {
				new InputPicture("13.png", 0, 0, 0, 2, 0, 0),
				new InputPicture("15.png", 0, 0, 0, 2+5, 0, 0),
				new InputPicture("18.png",  0, 0, 0, 2+10, 0, 0),
				new InputPicture("19.png",  0, 0, 0, 2+15, 0, 0),
				new InputPicture("20.png",  0, 0, 0, 2+20, 0, 0),
				new InputPicture("21.png",  0, 0, 0, 2+25, 0, 0),
				new InputPicture("22.png",  0, 0, 0, 2+30, 0, 0),
				new InputPicture("24.png",  0, 0, 0, 2+35, 0, 0),
				new InputPicture("26.png",  0, 0, 0, 2+40, 0, 0),
				new InputPicture("27.png",  0, 0, 0, 2+45, 0, 0),
				new InputPicture("32.png",  0, 0, 0, -3, -16, 0),
				new InputPicture("31.png",  0, 0, 0, -3, -11, 0),
				new InputPicture("29.png",  0, 0, 0, -3, -6, 0),
				new InputPicture("28.png",  0, 0, 0, -3, -1, 0),
				new InputPicture("33.png", 0, 0, 0, -3, 4, 0),
				new InputPicture("34.png", 0, 0, 0, -3, 9, 0),
				new InputPicture("35.png", 0, 0, 0, -3, 14, 0),
				new InputPicture("43.png", 0, 0, 0, -1, 0, -29),
				new InputPicture("42.png", 0, 0, 0, -1, 0, -24),
				new InputPicture("41.png", 0, 0, 0, -1, 0, -19),
				new InputPicture("40.png", 0, 0, 0, -1, 0, -14),
				new InputPicture("39.png",  0, 0, 0, -1, 0, -9),
				new InputPicture("37.png",  0, 0, 0, -1, 0, -4),
				new InputPicture("36.png",  0, 0, 0, -1, 0, 0),
				new InputPicture("44.png",  0, 0, 0, -1, 0, 4),
				new InputPicture("45.png",  0, 0, 0, -1, 0, 9),
				new InputPicture("46.png",  0, 0, 0, -1, 0, 14)				
			};
		
		//control point offset
		MatOfDouble dc = new MatOfDouble();
		// 3x1 column that is rotated with the head before being added to d.
		dc.fromArray(new double[]{-1,-6,-11});
		
		//the origin of the world is not the intersection of the chin with the nose but is somewhere above this point
		MatOfDouble d = new MatOfDouble();
		// 3x1 part of the translation that does not rotate with the head.
		d.fromArray(new double[]{1,-53,-11});
		
		// Every picture goes through the same steps; only the angles differ, so the stored
		// translation depends on the rotation alone.
		for(InputPicture ip : inputs){
			//calculate translation and rotation (from neutral position)			
			//R-Matrix	
			MatOfDouble rvec = new MatOfDouble();
			// The three angles form a Rodrigues rotation vector (axis times angle). One nonzero
			// entry gives a rotation about that axis by that angle; mixed entries such as roll -3
			// and pitch -16 give one rotation about a combined axis.
			rvec.fromArray(new double[]{toRadians(ip.expectedRoll), toRadians(ip.expectedPitch), toRadians(ip.expectedYaw)});
			// Rodrigues replaces the 3x1 vector with the 3x3 rotation matrix R.
			Calib3d.Rodrigues(rvec, rvec);
			// Together with the next line this forms inverse(B) * R * B, the same conjugation Pose
			// uses to turn a world rotation into its OpenCV form.
			Core.gemm(basisExchangeEuropeanCartesianToOpenCV, rvec, 1, new Mat(), 0, rvec);
			Core.gemm(rvec, basisExchangeOpenCVToEuropeanCartesian, 1, new Mat(), 0, rvec);
			
			Mat rotatedDc = new Mat();
			// Rotates the control-point offset: 3x3 times 3x1 gives a 3x1 result.
			Core.gemm(rvec, dc, 1, new Mat(), 0, rotatedDc);
			
			//T-Matrix	
			Mat expectedTranslation = new Mat();
			// Sum of the fixed offset and the rotated control-point offset, still in the basis the
			// conjugated rotation acts on.
			Core.add(d, rotatedDc, expectedTranslation);
			
			//calculate new world coordinates
			Core.gemm(basisExchangeOpenCVToEuropeanCartesian, expectedTranslation, 1, new Mat(), 0, expectedTranslation);
			// The product with B just above maps (x, y, z) to (z, -x, y), and its three entries
			// become the picture's dx, dy and dz.
			ip.dx = expectedTranslation.get(0, 0)[0];
			ip.dy = expectedTranslation.get(1, 0)[0];
			ip.dz = expectedTranslation.get(2, 0)[0];
			
			//add picture to dataset
			addToDataset(ip, dataset);
		}
		
		// Written once, after all pictures have been added; XML errors propagate out of this
		// method.
		xmlInterface.storeDataset(dataset, xmlFile);
	}
	
	/**
	 * Same steps as createDatasetSimulator with another image list and output file; a change to
	 * the pose math has to be made in both methods.
	 */
	public static void createDatasetTestenvironment1() throws FileNotFoundException, ParserConfigurationException, TransformerFactoryConfigurationError, TransformerException{
		Mat cameraMatrix = new Mat(new Size(3, 3), CvType.CV_64F);
		for(int i = 0; i < CAMERA_MATRIX_VALUES.length; i++){
			cameraMatrix.put(i, 0, CAMERA_MATRIX_VALUES[i]);
		}
		MatOfDouble distortionMatrix = new MatOfDouble();
		distortionMatrix.fromArray(DISTORTION_MATRIX_VALUES);
		
		File xmlFile = new File("ressources/input-data-test-environment-1-z.xml");
		Dataset dataset = new Dataset(new LinkedList<Picture>(), cameraMatrix, distortionMatrix);
		XmlInterface xmlInterface = new XmlInterface();
		
		headTracker = new LocalHeadTracker();
		trainingData = headTracker.getTrainingData();

		//transform world-coordinate system into cartesian coordinates or rather back...
		Mat basisExchangeOpenCVToEuropeanCartesian = Mat.zeros(new Size(3, 3), CvType.CV_64F);
		double[] row0 = {0., 0., 1.};
		double[] row1 = {-1., 0., 0.};
		double[] row2 = {0., 1., 0.};
		basisExchangeOpenCVToEuropeanCartesian.put(0, 0, row0);
		basisExchangeOpenCVToEuropeanCartesian.put(1, 0, row1);
		basisExchangeOpenCVToEuropeanCartesian.put(2, 0, row2);
		Mat basisExchangeEuropeanCartesianToOpenCV = basisExchangeOpenCVToEuropeanCartesian.inv();
		
		// Three series starting from a zero pose, in steps of 5 degrees: roll 0 to 25, pitch 0 to
		// 20, yaw 0 to -15.
		InputPicture[] inputs = {
				new InputPicture("61.png", 0, 0, 0, 0, 0, 0),				
				new InputPicture("56.png", 0, 0, 0, 5, 0, 0),
				new InputPicture("57.png", 0, 0, 0, 10, 0, 0),
				new InputPicture("58.png", 0, 0, 0, 15, 0, 0),
				new InputPicture("59.png", 0, 0, 0, 20, 0, 0),				
				new InputPicture("60.png", 0, 0, 0, 25, 0, 0),
				
				new InputPicture("62.png", 0, 0, 0, 0, 0, 0),				
				new InputPicture("63.png", 0, 0, 0, 0, 5, 0),
				new InputPicture("64.png", 0, 0, 0, 0, 10, 0),
				new InputPicture("65.png", 0, 0, 0, 0, 15, 0),
				new InputPicture("66.png", 0, 0, 0, 0, 20, 0),
				
				new InputPicture("67.png", 0, 0, 0, 0, 0, 0),				
				new InputPicture("68.png", 0, 0, 0, 0, 0, -5),
				new InputPicture("69.png", 0, 0, 0, 0, 0, -10),
				new InputPicture("70.png", 0, 0, 0, 0, 0, -15)
		};
		
		//control point offset
		MatOfDouble dc = new MatOfDouble();
		dc.fromArray(new double[]{-1,-6,-11});
		
		//the origin of the world is not the intersection of the chin with the nose but is somewhere above this point
		MatOfDouble d = new MatOfDouble();
		d.fromArray(new double[]{1,-53,-11});
		
		// Worked example for 61.png: all angles are 0, so R is the identity and dc stays (-1, -6,
		// -11). Adding d gives (0, -59, -22), and B maps that to dx -22, dy 0, dz -59.
		for(InputPicture ip : inputs){
			//calculate translation and rotation (from neutral position)			
			//R-Matrix	
			MatOfDouble rvec = new MatOfDouble();
			rvec.fromArray(new double[]{toRadians(ip.expectedRoll), toRadians(ip.expectedPitch), toRadians(ip.expectedYaw)});
			Calib3d.Rodrigues(rvec, rvec);
			
			Core.gemm(basisExchangeEuropeanCartesianToOpenCV, rvec, 1, new Mat(), 0, rvec);
			Core.gemm(rvec, basisExchangeOpenCVToEuropeanCartesian, 1, new Mat(), 0, rvec);
			
			Mat rotatedDc = new Mat();
			Core.gemm(rvec, dc, 1, new Mat(), 0, rotatedDc);
			
			//T-Matrix	
			Mat expectedTranslation = new Mat();
			Core.add(d, rotatedDc, expectedTranslation);
			
			//calculate new world coordinates
			Core.gemm(basisExchangeOpenCVToEuropeanCartesian, expectedTranslation, 1, new Mat(), 0, expectedTranslation);
			ip.dx = expectedTranslation.get(0, 0)[0];
			ip.dy = expectedTranslation.get(1, 0)[0];
			ip.dz = expectedTranslation.get(2, 0)[0];
			
			//add picture to dataset
			addToDataset(ip, dataset);
		}
		
		xmlInterface.storeDataset(dataset, xmlFile);
	}
	
	/**
	 * Detects LEDs in one image and appends a Picture with them, the picture's computed
	 * translation and its degree angles. headTracker and trainingData must already be set. If no
	 * LED is found, the Picture is still added with an empty list.
	 */
	private static void addToDataset(InputPicture picture, Dataset dataset){
		List<LED> leds = new LinkedList<LED>();
		
		// imread yields an empty Mat for a file it cannot read; this method passes that Mat to the
		// detector as is.
		Mat image = Highgui.imread("ressources/images/" + picture.filename);
		List<ColoredImagePatchMatch> detectedLEDs = headTracker.getDetectedLEDs(image);

		for(ColoredImagePatchMatch match : detectedLEDs){
			// The LED number is stored in the result and is also the key into the training data.
			int led = match.getLed();
			
			// The image coordinate is the centre of the matched patch.
			Point imgCoord = match.getImagePatch().getCenter();
			Point3 worldCoordinate = trainingData.getWorldCoordinate(led);
			
			leds.add(new LED(led, imgCoord, worldCoordinate));
		}
		
		dataset.addPicture(new Picture(picture.filename, leds, picture.dx, picture.dy, picture.dz, picture.expectedRoll, picture.expectedPitch, picture.expectedYaw));
	}
	
	/**
	 * Mutable holder for one listed image; dx, dy and dz are replaced in the loop before
	 * addToDataset reads them.
	 */
	static class InputPicture{
		private String filename;
		private double dx;
		private double dy;
		private double dz;
		private double expectedRoll;
		private double expectedPitch;
		private double expectedYaw;
		
		public InputPicture(String filename, double dx, double dy, double dz,
				double expectedRoll, double expectedPitch, double expectedYaw) {
			this.filename = filename;
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
			this.expectedRoll = expectedRoll;
			this.expectedPitch = expectedPitch;
			this.expectedYaw = expectedYaw;
		}
	}
}
