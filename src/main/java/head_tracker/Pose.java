package head_tracker;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/**
 * Simple struct for a position including 1D translation vector and 3x3
 * rotation Matrix. Convenience methods are provided for calculating the yaw,
 * pitch and roll angle in degree. Translation vector and rotation matrix can
 * be accessed as OpenCV matrix format or as simple java double[][] arrays.
 * Constructors either expect the rotation and translation in OpenCV
 * coordinate system or in the world coordinate system. If constructing using
 * coordinates from the world coordinate system, one will have to use the
 * boolean flag and pass 'true'.
 *
 */
public class Pose {
	// basis change matrix from OpenCV camera axes to world axes
	private static Mat basisExchangeOpenCVToEuropeanCartesian = Mat.zeros(new Size(3,3), CvType.CV_64F);
	private static Mat basisExchangeEuropeanCartesianToOpenCV;
	static {

		// Rows give world axes in OpenCV terms. World x = OpenCV z, world y = -OpenCV x, world z =
		// OpenCV y, so OpenCV t=(1,2,3) becomes world (3,-1,2).
		double[] row0 = {0, 0, 1};
		double[] row1 = {-1, 0, 0};
		double[] row2 = {0, 1, 0};
		basisExchangeOpenCVToEuropeanCartesian.put(0,0,row0);
		basisExchangeOpenCVToEuropeanCartesian.put(1,0,row1);
		basisExchangeOpenCVToEuropeanCartesian.put(2,0,row2);
		// A signed permutation is orthonormal, so this inverse equals the transpose.
		basisExchangeEuropeanCartesianToOpenCV = basisExchangeOpenCVToEuropeanCartesian.inv();
	}

	private Mat rotation;
	private Mat translation;

	private double[] translationArr;
	private double[][] rotationArr;

	private Mat rotationC;
	private Mat translationC;

	/**
	 * Stays false until setValid is called.
	 */
	private boolean isValid;

	private static double convertToDegree(double radians) {
		return radians * 180 / Math.PI;
	}

	private static double convertToRadians(double degrees) {
		return degrees * Math.PI / 180;
	}

	/**
	 * Construct pose with rotation and translation values provided in openCV
	 * right-handed coordinate system where +x is right, +y is down and +z is
	 * forwards.
	 *
	 * Optionally the input values can be in the world coordinate system.
	 * Simply pass 'true' for the boolean attribute in this case.
	 */
	public Pose(Mat rotation, Mat translation, boolean worldCoordinateInitialization) {
		if (worldCoordinateInitialization) {
			this.translation = translation;
			this.rotation = rotation;
			initRTArrays();

			rotationC = new Mat();
			// Rotations change basis by conjugation, B^-1 * R * B. Translations need only the
			// single multiply below.
			Core.gemm(basisExchangeEuropeanCartesianToOpenCV, rotation, 1, new Mat(), 0, this.rotationC);
			Core.gemm(this.rotationC, basisExchangeOpenCVToEuropeanCartesian, 1, new Mat(), 0, this.rotationC);
			translationC = new Mat();
			Core.gemm(basisExchangeEuropeanCartesianToOpenCV, translation, 1, new Mat(), 0, this.translationC);

		} else {
			initialize(rotation, translation);
		}
	}

	/**
	 * Expects rotation in openCV coordinate system where +x is facing to the
	 * right, +y downwards and +z facing forward.
	 */
	public Pose(Mat rotationC, Mat translationC) {
		initialize(rotationC, translationC);
	}

	private void initialize(Mat rotation, Mat translation) {
		this.rotationC = rotation;
		this.translationC = translation;

		this.rotation = new Mat();
		// World rotation is B * Rc * B^-1, the mirror of the world-initialized constructor.
		Core.gemm(basisExchangeOpenCVToEuropeanCartesian, rotation, 1, new Mat(), 0, this.rotation);
		Core.gemm(this.rotation, basisExchangeEuropeanCartesianToOpenCV, 1, new Mat(), 0, this.rotation);
		this.translation = new Mat();
		Core.gemm(basisExchangeOpenCVToEuropeanCartesian, translation, 1, new Mat(), 0, this.translation);

		initRTArrays();

	}

	private void initRTArrays() {
		// Treats the rotation as square 3x3, so width and height are interchangeable here.
		this.rotationArr = new double[this.rotation.width()][];
		for (int i=0; i < this.rotation.width(); i++) {
			rotationArr[i] = new double[this.rotation.height()];
			for (int j=0; j < this.rotation.height(); j++) {
				double[] value = this.rotation.get(i,j);
				rotationArr[i][j] = value[0];
			}
		}
		// Sized for three components, so translation height must not exceed 3.
		translationArr = new double[3];
		for (int i=0; i < this.translation.height(); i++) {
			double[] value = this.translation.get(i, 0);
			translationArr[i] = value[0];
		}
	}


	public double getRollRadians() {
		// Angles follow R = Rz(yaw) * Ry(pitch) * Rx(roll) on the world-axis rotation.
		return Math.atan2(rotationArr[2][1], rotationArr[2][2]);
	}

	public double getPitchRadians() {
		// The second atan2 argument is never negative, so pitch stays within [-90, 90] degrees.
		return Math.atan2(-1 * rotationArr[2][0], Math.sqrt(Math.pow(rotationArr[2][1], 2) + Math.pow(rotationArr[2][2],2)));
	}

	public double getYawRadians() {
		return Math.atan2(rotationArr[1][0], rotationArr[0][0]);
	}

	public double getRoll() {
		return convertToDegree(getRollRadians());
	}

	public double getPitch() {
		return convertToDegree(getPitchRadians());
	}

	public double getYaw() {
		return convertToDegree(getYawRadians());
	}

	public Mat getRotation() {
		return rotation;
	}

	public Mat getTranslation() {
		return translation;
	}

	public double[] getTranslationArr() {
		return translationArr;
	}

	public double[][] getRotationArr() {
		return rotationArr;
	}

	public Mat getRotationOpenCv() {
		return rotationC;
	}

	public Mat getTranslationOpenCv() {
		return translationC;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public void getInverseProjectionOpenCv(Mat rMat, Mat tVec) {
		// Outputs are written into the caller's Mats.
		computeInverseProjection(rotationC, translationC, rMat, tVec);
	}

	public void getInverseProjection(Mat rMat, Mat tVec) {
		computeInverseProjection(rotation, translation, rMat, tVec);
	}

	private void computeInverseProjection(Mat rmatIn, Mat tvecIn,  Mat rmatOut, Mat tvecOut) {

		Mat rotation = rmatIn;
		Mat negRotation = new Mat();

		System.out.println("rotation-size:" + rotation.size());
		System.out.println("rotation:" + rotation.dump());

		// A rigid transform inverts as R^T and -R^T * t, with no general matrix inverse.
		rotation = rotation.t();
		Core.multiply(rotation, new Scalar(-1.0), negRotation);
		Core.gemm(negRotation, tvecIn, 1, new Mat(), 0, tvecOut);
		System.out.println("rotation-t:" + rotation.dump());
		System.out.println("neg-rotation:" + negRotation.dump());
		System.out.println("tvec-in:" + tvecIn.dump());
		System.out.println("tvec-out:" + tvecOut.dump());
		// rmatOut receives the transposed rotation.
		rotation.copyTo(rmatOut);

	}
}
