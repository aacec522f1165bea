/*
 * Stores a rigid pose as a rotation matrix and a translation vector in two bases, a world basis
 * and the OpenCV basis, linked by a fixed signed permutation matrix B. Either form can be passed
 * to a constructor, and the other is derived by conjugating the rotation and multiplying the
 * translation by B or its inverse. The world form is also copied into arrays, from which roll,
 * pitch and yaw are read. Inverse transforms of either form are written into matrices supplied by
 * the caller, and the validity flag is only stored.
 */
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class Pose {

	/**
	 * This initializer and the static block call native OpenCV, so the native library must be
	 * loaded before Pose is first used.
	 */
	private static Mat basisExchangeOpenCVToEuropeanCartesian = Mat.zeros(new Size(3, 3), CvType.CV_64F);
	
	private static Mat basisExchangeEuropeanCartesianToOpenCV;
	static {
		double[] row0 = {0., 0., 1.};
		double[] row1 = {-1., 0., 0.};
		double[] row2 = {0., 1., 0.};
		basisExchangeOpenCVToEuropeanCartesian.put(0, 0, row0);
		basisExchangeOpenCVToEuropeanCartesian.put(1, 0, row1);
		basisExchangeOpenCVToEuropeanCartesian.put(2, 0, row2);
		// B maps (x, y, z) to (z, -x, y), and its inverse maps (X, Y, Z) to (-Y, Z, X).
		basisExchangeEuropeanCartesianToOpenCV = basisExchangeOpenCVToEuropeanCartesian.inv();
	}
	
	private static double convertToDegree(double radians){
		return radians * 180 / Math.PI;
	}
	
	private static double convertToRadians(double degrees){
		return degrees * Math.PI / 180.;
	}
	
	private Mat rotation;
	private Mat translation;
	private double[] translationArr;
	private double[][] rotationArr;
	
	private Mat rotationC;
	private Mat translationC;
	
	private boolean isValid;
	
	/**
	 * With the flag set, the arguments are in the world basis; otherwise they are in the OpenCV
	 * basis, as with the two-argument constructor.
	 */
	public Pose(Mat rotation, Mat translation, boolean worldCoordinateInitialization){
		if(worldCoordinateInitialization){
			this.translation = translation;
			this.rotation = rotation;
			initRTArrays();
			
			//derive the OpenCV representation from the world coordinates
			rotationC = new Mat();
			// The OpenCV rotation is inverse(B) * R * B, computed in two steps.
			Core.gemm(basisExchangeEuropeanCartesianToOpenCV, rotation, 1, new Mat(), 0, rotationC);
			Core.gemm(rotationC, basisExchangeOpenCVToEuropeanCartesian, 1, new Mat(), 0, rotationC);

			translationC = new Mat();
			Core.gemm(basisExchangeEuropeanCartesianToOpenCV, translation, 1, new Mat(), 0, translationC);
		}
		else{
			initialize(rotation, translation);
		}
	}
	
	public Pose(Mat rotationC, Mat translationC) {
		initialize(rotationC, translationC);
	}
	
	/**
	 * The world form is B * Rc * inverse(B) and B * tc; for example, Rc identity and tc (0, 0, 1)
	 * give the identity and (1, 0, 0).
	 */
	private void initialize(Mat rotationC, Mat translationC){
		this.rotationC = rotationC;
		this.translationC = translationC;
		
		//transform cartesian 3-dimensional space into European cartesian coordinate system...
		rotation = new Mat();
	
		/////	R * (T-Basis)
		Core.gemm(basisExchangeOpenCVToEuropeanCartesian, rotationC, 1, new Mat(), 0, rotation);
		//// 		* T-Basis (back in european cartesian space)
		Core.gemm(rotation, basisExchangeEuropeanCartesianToOpenCV, 1, new Mat(), 0, rotation);
		
		
		translation = new Mat();
		
		//T*(translation)
		Core.gemm(basisExchangeOpenCVToEuropeanCartesian, translationC, 1, new Mat(), 0, translation);		
	
		initRTArrays();
	}
	
	/**
	 * rotationArr[i][j] holds row i, column j. Expects a 3x3 rotation and a translation of at most
	 * three rows; otherwise the copy fails.
	 */
	private void initRTArrays(){
		//initialize double Array for quick access on rotation-values
		rotationArr = new double[rotation.width()][];
		for(int i = 0; i < rotation.width(); i++){
			rotationArr[i] = new double[rotation.height()];
			for(int j = 0; j < rotation.height(); j++){
				double[] value = rotation.get(i, j);
				rotationArr[i][j] = value[0];
			}
		}
	
		//initialize array for easy access to values
		translationArr = new double[3];
		for(int i = 0; i < translation.height(); i++){
			double[] value = translation.get(i, 0);
			translationArr[i] = value[0];
		}
		
	}
	
	/**
	 * Angles follow R = Rz(yaw) * Ry(pitch) * Rx(roll); for the identity, all three are 0.
	 */
	public double getRollRadians(){
		return Math.atan2(rotationArr[2][1], rotationArr[2][2]);
	}

	/**
	 * The square-root term is never negative, so pitch stays within -PI/2 to PI/2.
	 */
	public double getPitchRadians(){
		return Math.atan2(-1. * rotationArr[2][0], Math.sqrt(Math.pow(rotationArr[2][1], 2) + Math.pow(rotationArr[2][2], 2)));
	}
	
	public double getYawRadians(){
		return Math.atan2(rotationArr[1][0], rotationArr[0][0]);
	}

	public double getRoll(){
		return convertToDegree(getRollRadians());
	}

	public double getPitch(){
		return convertToDegree(getPitchRadians());
	}
	
	public double getYaw(){
		return convertToDegree(getYawRadians());
	}
	
	public Mat getRotation(){
		return rotation;
	}

	public Mat getTranslation(){
		return translation;
	}

	public double[] getTranslationArr() {
		return translationArr;
	}

	public double[][] getRotationArr() {
		return rotationArr;
	}

	public Mat getRotationOpenCv(){
		return rotationC;
	}
	public Mat getTranslationOpenCv(){
		return translationC;
	}
	
	/**
	 * False until setValid is called; nothing in this class sets it.
	 */
	public boolean isValid(){
		return isValid;
	}
	
	public void setValid(boolean isValid){
		this.isValid = isValid;
	}
	
	/**
	 * Fills the caller's rMat and tVec with the inverse of the OpenCV-basis pose.
	 */
	public void getInverseProjectionOpenCv(Mat rMat, Mat tVec){
		computeInverseProjection(rotationC, translationC, rMat, tVec);
	}
	public void getInverseProjection(Mat rMat, Mat tVec){
		computeInverseProjection(rotation, translation, rMat, tVec);
	}
	
	/**
	 * For a rotation R, x' = R x + t inverts to x = R^T x' - R^T t; for example, R identity and t
	 * (1, 2, 3) give tvecOut (-1, -2, -3). Prints the matrices to standard output on every call.
	 */
	private void computeInverseProjection(Mat rmatIn, Mat tvecIn, Mat rmatOut, Mat tvecOut){
		//inverse transform: R' = R^T, T' = -R^T * T
		Mat rotation = rmatIn;		
		Mat negRotation = new Mat();
		
		System.out.println("rotation-size:" + rotation.size());
		
		System.out.println("rotation:" + rotation.dump());
		// t() returns a new matrix, so rmatIn is left unchanged.
		rotation = rotation.t();
		Core.multiply(rotation, new Scalar(-1), negRotation);	
		Core.gemm(negRotation, tvecIn, 1, new Mat(), 0, tvecOut);

		System.out.println("rotation-t:" + rotation.dump());
		System.out.println("neg-rotation:" + negRotation.dump());
		System.out.println("tvec-in:" + tvecIn.dump());
		System.out.println("tvec-out:" + tvecOut.dump());
		
		// copyTo reallocates rmatOut if its size or type differs.
		rotation.copyTo(rmatOut);
	}

	/**
	 * World-basis translation components, read from the array filled by initRTArrays.
	 */
	double getDx(){
		return this.translationArr[0];
	}
	
	double getDy(){
		return this.translationArr[1];
	}
	
	double getDz(){
		return this.translationArr[2];
	}
}
