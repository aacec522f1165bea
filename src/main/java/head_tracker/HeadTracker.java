package head_tracker;

import de.daltato.fsr.headtracker.TrainingData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds LEDs by brightness masks, color histograms and a chain of position-checked neighbors, then
 * solves PnP for the camera pose. Subclasses supply setup and training data.
 */
public abstract class HeadTracker {

	// OpenCV stores values in row major fashion
	protected final double[] DISTORTION_MATRIX_VALUES = new double[] { 0.07444480392067945, -0.7817175834131075, 0d, 0d, 2.65433773093283 };

	/**
	 * The principal point (319.5, 239.5) is the center of a 640x480 image: (640-1)/2 and
	 * (480-1)/2.
	 */
	protected final double[][] CAMERA_MATRIX_VALUES = new double[][] { { 702.1458656346429, 0d, 319.5 }, { 0d, 702.1458656346429, 239.5 }, { 0d, 0d, 1d } };

	protected TrainingData trainedData;

	protected MatOfDouble distortionMatrix;

	protected Mat cameraMatrix;

	/**
	 * init runs inside the superclass constructor, before subclass field initializers, which may
	 * overwrite what it sets. Training data is loaded last so it can use that state.
	 */
	public HeadTracker(Object... objects) {
		this.init(objects);
		this.initDistortionMatrix();
		this.initCameraMatrix();
		this.trainedData = this.loadTrainedLEDData();
	}

	protected abstract void init(Object... objects);

	private void initDistortionMatrix() {
		this.distortionMatrix = new MatOfDouble();
		this.distortionMatrix.fromArray(DISTORTION_MATRIX_VALUES);
	}

	private void initCameraMatrix() {
		// Size takes width then height; each put writes one full row.
		this.cameraMatrix = new Mat(new Size(3, 3), CvType.CV_64F);
		for (int i = 0; i < CAMERA_MATRIX_VALUES.length; i++)
			this.cameraMatrix.put(i, 0, CAMERA_MATRIX_VALUES[i]);
	}

	protected abstract TrainingData loadTrainedLEDData();

	public Pose getCameraPose(Mat imageBGR) {
		MatOfPoint3f ledWorldCoordinates = new MatOfPoint3f();
		MatOfPoint2f ledImageCoordinates = new MatOfPoint2f();
		this.detectLEDs(imageBGR, ledWorldCoordinates, ledImageCoordinates);
		
		System.out.println("world-coordinates: " + ledWorldCoordinates.dump());
		System.out.println("led-coordinates: " + ledImageCoordinates.dump());

		// PnP needs at least four 3D-2D correspondences, so fewer yields no pose.
		if (ledWorldCoordinates.height() < 4) {
			return null;
		}
		
		// With useExtrinsicGuess set to true, these values seed the solver.
		MatOfDouble rVec = new MatOfDouble();
		MatOfDouble tVec = new MatOfDouble();
		
		rVec.fromArray(new double[]{0,0,0});
		tVec.fromArray(new double[]{0,59,22});

		// Exactly four points use the iterative solver. More points use RANSAC with 10 iterations,
		// a 5 px reprojection error and at least 5 inliers.
		if (ledWorldCoordinates.height() == 4 || ledImageCoordinates.height() == 4) {
			Calib3d.solvePnP(ledWorldCoordinates, ledImageCoordinates, cameraMatrix, distortionMatrix, rVec, tVec,
					true, Calib3d.CV_ITERATIVE);
		} else {
			System.out.println("ransac");
			Mat inliers = new Mat();
			Calib3d.solvePnPRansac(ledWorldCoordinates, ledImageCoordinates, cameraMatrix, distortionMatrix, rVec, tVec,
					true, 10, 5f, 5, inliers, Calib3d.CV_ITERATIVE);
			System.out.println("inliners-count:" + inliers.size());
		}
		System.out.println("original-rvec-dump:" + rVec.dump());
		System.out.println("original-tvec-dump:" + tVec.dump());
		

		Mat rotation = new Mat();
		Mat negRotation = new Mat();
		Mat translation = new Mat();

		Calib3d.Rodrigues(rVec, rotation);

		System.out.println("rotation: " + rotation.dump());
		
		// For a rotation the transpose is the inverse, so the pose holds the camera's orientation
		// in world axes and its position -R^T * t.
		rotation = rotation.t();

		Core.multiply(rotation, new Scalar(-1), negRotation);

		Core.gemm(negRotation, tVec, 1.0, new Mat(), 0.0, translation);

		System.out.println("translation: " + translation.dump());
		
		Pose pose = new Pose(rotation, translation);

		Mat zeros = Mat.zeros(new Size(1, 3), CvType.CV_64F);
		pose.setValid(Core.norm(zeros, rVec) != 0 || Core.norm(zeros, tVec) != 0);

		return pose;
	}

	/**
	 * Returns at most one patch per LED, ordered from the highest LED index down; it is empty when
	 * nothing matched.
	 */
	protected List<ColoredImagePatchMatch> computeLEDDetection(Mat imageBGR) {

		Mat hsv = new Mat(imageBGR.size(), imageBGR.type());
		Imgproc.cvtColor(imageBGR, hsv, Imgproc.COLOR_BGR2HSV);

		List<Mat> hsvSplit = new ArrayList<Mat>(3);
		Core.split(hsv, hsvSplit);

		Mat val = hsvSplit.get(2);

		// computes which parts of a picture belong to the bbox of the led
		// usually round
		Mat valMask = this.computeValMask(val);

		Mat rgb = new Mat();
		// RGB order makes split channels 0, 1 and 2 line up with training histograms [led][0..2].
		Imgproc.cvtColor(imageBGR, rgb, Imgproc.COLOR_BGR2RGB);

		// computes which of the detected parts are close the colors within the
		// training data set for each led
		List<ColoredImagePatchMatch>[] matches = this.computeSilhouetteColoredImagePatchMatches(valMask, rgb);

		// solves the problem which parts are which of the individual leds by
		// simulating a mincost-flow
		return computeGraphBasedLEDDetection(matches);
	}

	/**
	 * Fills both outputs in the same order, so index k in each forms one correspondence.
	 */
	private void detectLEDs(Mat imageBGR, MatOfPoint3f ledWorldCoordinates, MatOfPoint2f ledImageCoordinates) {

		List<ColoredImagePatchMatch> detectedLEDs = computeLEDDetection(imageBGR);

		Point3[] worldCoordinates = new Point3[detectedLEDs.size()];
		Point[] imageCoordinates = new Point[detectedLEDs.size()];
		{
			int i = 0;
			for (ColoredImagePatchMatch led : detectedLEDs) {
				imageCoordinates[i] = led.getImagePatch().getCenter();
				worldCoordinates[i] = this.trainedData.getWorldCoordinate(led.getLed());
				i++;
			}
		}
		
		System.out.println("----printing world coordinates ---- ");
		
		for(int i = 0; i<=8; i++){
			Point3 worldCoordinate = this.trainedData.getWorldCoordinate(i);
			System.out.println("led: " + i + " -> " + worldCoordinate.x + "," + worldCoordinate.y + "," + worldCoordinate.z);
		}

		System.out.println(ledWorldCoordinates);
		System.out.println(worldCoordinates.length);
		
		ledWorldCoordinates.fromArray(worldCoordinates);
		ledImageCoordinates.fromArray(imageCoordinates);
	}

	/**
	 * Builds a graph with source to every match, every match to sink, and match of LED i to match
	 * of LED i+1 when their offset fits. The cheapest source-sink path picks a run of consecutive
	 * LEDs.
	 */
	private List<ColoredImagePatchMatch> computeGraphBasedLEDDetection(List<ColoredImagePatchMatch>[] matches) {
		Node sourceNode = new Node(null);
		Node sinkNode = new Node(null);

		// Counts every node so Bellman-Ford gets enough rounds.
		int nodesCount = 2; // first are source and sink nodes above

		// initialize the neighbors for each node
		// iterate through all LEDs and their matches
		@SuppressWarnings("unchecked")
		List<Node>[] nodes = new LinkedList[matches.length];
		for (int i = 0; i < matches.length; i++) {
			nodes[i] = new LinkedList<>();
			for (ColoredImagePatchMatch match : matches[i]) {
				nodes[i].add(new Node(match));
				nodesCount++;
			}
		}

		// create the edges
		// iterate for all leds over all colored images patches and check which
		// of the segments are neighbors
		List<Edge> edges = new LinkedList<>();
		for (List<Node> list : nodes) {
			for (Node nodeMatch : list) {
				ColoredImagePatchMatch match = nodeMatch.getMatch();
				edges.add(new Edge(sourceNode, nodeMatch, match.getDistance()));
				edges.add(new Edge(nodeMatch, sinkNode, 0));
				int neighborR = match.getLed() + 1;
				// Edges only go from an LED to the next index, so the graph has no cycles despite
				// negative costs.
				if (neighborR < trainedData.getLEDsCount()) {
					for (Node nodeNeighbor : nodes[neighborR]) {
						ColoredImagePatchMatch neighbor = nodeNeighbor.getMatch();
						if (isValidNeighbor(match, neighbor)) {
							edges.add(new Edge(nodeMatch, nodeNeighbor, neighbor.getDistance()));
						}
					}
				}
			}
		}

		return findShortestPath(edges, nodesCount, sourceNode, sinkNode);
	}

	/**
	 * Bellman-Ford over nodesCount-1 rounds. The graphs built here are acyclic, so the
	 * negative-cycle check below never fires for them.
	 */
	private List<ColoredImagePatchMatch> findShortestPath(List<Edge> edges, int nodesCount, Node start, Node end) {

		start.setDistance(0d);

		for (int i = 0; i < nodesCount - 1; i++) {
			for (Edge edge : edges) {
				Node source = edge.getSource();
				Node destination = edge.getDestination();
				double newDistance = source.getDistance() + edge.getCosts();
				if (newDistance < destination.getDistance()) {
					destination.setDistance(newDistance);
					destination.setPrevious(source);
				}
			}
		}

		for (Edge edge : edges) {
			Node source = edge.getSource();
			Node destination = edge.getDestination();
			double newDistance = source.getDistance() + edge.getCosts();
			if (newDistance < destination.getDistance()) {
				throw new RuntimeException("negative cycle found");
			}
		}

		// Walks back from the sink, skipping the sink and stopping at the source. The result
		// starts with the highest LED index.
		List<ColoredImagePatchMatch> path = new LinkedList<>();
		Node current = end;
		while (current != start && current != null) {
			if (current != end)
				path.add(current.getMatch());
			current = current.getPrevious();
		}

		return path;
	}

	/**
	 * Accepts only a patch of LED+1 whose offset from this patch lies in the trained range,
	 * widened by half its width on each side.
	 */
	private boolean isValidNeighbor(ColoredImagePatchMatch match, ColoredImagePatchMatch neighbor) {

		if (match.getLed() == neighbor.getLed()) {
			return false;
		}

		if (Math.abs(match.getLed() - neighbor.getLed()) > 1) {
			return false;
		}

		boolean movingRight = match.getLed() - neighbor.getLed() < 0;
		if (!movingRight) {
			return false;
		}

		int minXDist = this.trainedData.getMinDistX()[match.getLed()];
		int minYDist = this.trainedData.getMinDistY()[match.getLed()];
		int maxXDist = this.trainedData.getMaxDistX()[match.getLed()];
		int maxYDist = this.trainedData.getMaxDistY()[match.getLed()];

		double procentualBoundingBoxStretch = 100d; // 100%
		// TODO move parameter outside

		int boundingBoxDistX = Math.abs(maxXDist - minXDist);
		int boundingBoxDistY = Math.abs(maxYDist - minYDist);

		// Stretch is half the range at 100%: min 10, max 30 gives stretch 10 and accepts 0..40.
		int stretchX = (int) ((boundingBoxDistX / 200d) * procentualBoundingBoxStretch);
		int stretchY = (int) ((boundingBoxDistY / 200d) * procentualBoundingBoxStretch);

		minXDist -= stretchX;
		minYDist -= stretchY;
		maxXDist += stretchX;
		maxYDist += stretchY;

		Point centerA = match.getImagePatch().getCenter();
		Point centerB = neighbor.getImagePatch().getCenter();

		// Casts truncate toward zero.
		int distX = (int) (centerB.x - centerA.x);
		int distY = (int) (centerB.y - centerA.y);

		if (distX >= minXDist && distX <= maxXDist && distY >= minYDist && distY <= maxYDist) {
			return true;
		}

		return false;
	}

	/**
	 * Detects the colored-image-patches in the input and collects those which, significantly, resemble the images seen during training.
	 *
	 * 
	 * @param valMask
	 *            A mask that is true for the parts of the input image that belong the led bulbs.
	 * @param rgb
	 *            The input image RGB channels.
	 * @return An array of {@code ColoredImagePatchMatch} lists. For each of the leds a list contains all {@code ColoredImagePatchMatch} that, significantly, resemble the training data.
	 */
	private List<ColoredImagePatchMatch>[] computeSilhouetteColoredImagePatchMatches(Mat valMask, Mat rgb) {
		List<MatOfPoint> contours = new LinkedList<>();
		Imgproc.findContours(valMask, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

		Mat silhouettes = computeSilhouettes(valMask);

		Size gaussianKernelSize = new Size(3, 3);
		double sigma = 0.8;

		// TODO move to caller
		Imgproc.GaussianBlur(rgb, rgb, gaussianKernelSize, sigma);

		// Blurs first, then turns each channel into its share of r+g+b, a float in [0,1]. That is
		// why the histogram range is 0..1.
		this.computeRGBIntensityNormalization(rgb);

		List<Mat> rgbSplit = new ArrayList<>(3);
		Core.split(rgb, rgbSplit);

		List<Mat> rgbR = new ArrayList<>(1);
		rgbR.add(rgbSplit.get(0));
		List<Mat> rgbG = new ArrayList<>(1);
		rgbG.add(rgbSplit.get(1));
		List<Mat> rgbB = new ArrayList<>(1);
		rgbB.add(rgbSplit.get(2));

		@SuppressWarnings("unchecked")
		List<ColoredImagePatchMatch>[] matches = new LinkedList[this.trainedData.getLEDsCount()];
		for (int i = 0; i < matches.length; i++) {
			matches[i] = new LinkedList<>();
		}
		for (MatOfPoint contour : contours) {

			Mat histR = new Mat();
			Mat histG = new Mat();
			Mat histB = new Mat();

			MatOfPoint2f contourMoP2f = new MatOfPoint2f(contour.toArray());

			Point center = new Point();
			// Only the center is used; the radius is not requested.
			Imgproc.minEnclosingCircle(contourMoP2f, center, null);

			Mat contourSilhouetteMask = Mat.zeros(valMask.size(), valMask.type());

			double x = center.x;
			double y = center.y;
			// The window is 51x51 px, clipped to the image.
			int imageRectSizeHalf = 25; // heuristic value
			double xTL = Math.max(0, x - imageRectSizeHalf);
			double yTL = Math.max(0, y - imageRectSizeHalf);
			double xBR = Math.min(contourSilhouetteMask.width() - 1, x + imageRectSizeHalf);
			double yBR = Math.min(contourSilhouetteMask.height() - 1, y + imageRectSizeHalf);
			Core.rectangle(contourSilhouetteMask, new Point(xTL, yTL), new Point(xBR, yBR), new Scalar(255, 255, 255), -1);

			// Silhouettes is a band around each bright blob minus the blob itself, so histograms
			// come from the colored halo near the center.
			Core.bitwise_and(contourSilhouetteMask, silhouettes, contourSilhouetteMask);

			MatOfInt channels = new MatOfInt(0);
			// 32 bins over [0,1), each 0.03125 wide.
			MatOfInt histSize = new MatOfInt(32); // assume a quite coarse
													// histogram suits
			MatOfFloat ranges = new MatOfFloat(0f, 1f);

			Imgproc.calcHist(rgbR, channels, contourSilhouetteMask, histR, histSize, ranges, false);
			Imgproc.calcHist(rgbG, channels, contourSilhouetteMask, histG, histSize, ranges, false);
			Imgproc.calcHist(rgbB, channels, contourSilhouetteMask, histB, histSize, ranges, false);

			// normalize in range [0,1]
			{
				// Min-max scaling removes the dependence on how many pixels the halo has.
				Core.normalize(histR, histR, 0, 1, Core.NORM_MINMAX);
				Core.normalize(histG, histG, 0, 1, Core.NORM_MINMAX);
				Core.normalize(histB, histB, 0, 1, Core.NORM_MINMAX);
			}

			ColoredImagePatch imagePatch = new ColoredImagePatch(center, histR, histG, histB);

			Mat[][] hists = this.trainedData.getHists();

			for (int led = 0; led < hists.length; led++) {
				double distance = this.computeDistanceValue(imagePatch, led);
				// Each of the three distances is at most 1, so the sum runs 0..3.
				double threshold = 1.3; // yeah, a heuristic value again...
				if (distance < threshold)
					matches[led].add(new ColoredImagePatchMatch(led, imagePatch, distance));
			}

		}
		return matches;
	}

	private double computeDistanceValue(ColoredImagePatch imagePatch, int led) {
		return Imgproc.compareHist(imagePatch.getHistR(), this.trainedData.getHists()[led][0], Imgproc.CV_COMP_BHATTACHARYYA)
				+ Imgproc.compareHist(imagePatch.getHistG(), this.trainedData.getHists()[led][1], Imgproc.CV_COMP_BHATTACHARYYA)
				+ Imgproc.compareHist(imagePatch.getHistB(), this.trainedData.getHists()[led][2], Imgproc.CV_COMP_BHATTACHARYYA);
	}

	private void computeRGBIntensityNormalization(Mat rgb) {
		List<Mat> rgbSplit = new ArrayList<>(3);
		Core.split(rgb, rgbSplit);
		// Summing in 16 bits avoids 8-bit saturation, since 3*255 = 765.
		Mat intensity = Mat.zeros(rgb.size(), CvType.CV_16U);
		Core.add(intensity, rgbSplit.get(0), intensity, new Mat(), CvType.CV_16U);
		Core.add(intensity, rgbSplit.get(1), intensity, new Mat(), CvType.CV_16U);
		Core.add(intensity, rgbSplit.get(2), intensity, new Mat(), CvType.CV_16U);

		// normalize the rgb chanels
		Core.divide(rgbSplit.get(0), intensity, rgbSplit.get(0), 1, CvType.CV_32FC1);
		Core.divide(rgbSplit.get(1), intensity, rgbSplit.get(1), 1, CvType.CV_32FC1);
		Core.divide(rgbSplit.get(2), intensity, rgbSplit.get(2), 1, CvType.CV_32FC1);

		Core.merge(rgbSplit, rgb);
	}

	private Mat computeValMask(Mat val) {
		// parts of a binary mask correspond to led bulb parts and other regions
		// white
		Mat mask = new Mat();

		// A candidate must be both inside the cockpit region and very bright.
		Mat CockpitMaskVal = computeValCockpitMask(val);
		Mat LEDMaskVal = computeValLEDMask(val);

		Core.bitwise_and(CockpitMaskVal, LEDMaskVal, mask);

		// reduces noise by shrinking segmented parts atleast by one pixel
		// clear out outliers
		// the resulting contours represent possible led candidates
		Imgproc.erode(mask, mask, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));

		return mask;
	}

	private Mat computeSilhouettes(Mat valMask) {
		Mat silhouettes = new Mat();
		// A 17x17 kernel grows blobs by about 8 px; the mask write keeps only the grown band
		// outside valMask.
		Imgproc.dilate(valMask, silhouettes, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(17, 17)));
		Core.bitwise_not(valMask, silhouettes, silhouettes);
		return silhouettes;
	}

	private Mat computeValCockpitMask(Mat val) {
		// dark parts within a picture correspond to head and hand silhouettes
		// versus
		// very bright parts the cockpit

		// compute the cockpit mask
		Mat cockpitMaskVal = new Mat();
		// bounds for the color values of the cockpit,
		Core.inRange(val, new Scalar(0), new Scalar(70), cockpitMaskVal);

		// reduce noise
		{
			Imgproc.erode(cockpitMaskVal, cockpitMaskVal, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 5)));

			Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(40, 10));
			// With only the upper five rows active, dilation grows regions up to 5 px downward and
			// 20 px sideways, never upward.
			kernel.rowRange(5, 10).setTo(new Scalar(0));
			Imgproc.dilate(cockpitMaskVal, cockpitMaskVal, kernel);
		}

		// get contours for the cockpit area
		{
			List<MatOfPoint> cockpitContours = new LinkedList<>();

			Imgproc.findContours(cockpitMaskVal, cockpitContours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			// cockpit bottom is the big contour with the lowest point
			MatOfPoint lowestBigContour = null;
			// Larger y is lower in the image; only contours over 4000 px area count.
			double lowestPoint = 0;
			for (MatOfPoint contour : cockpitContours) {
				for (Point p : contour.toList()) {
					if (p.y > lowestPoint && Imgproc.contourArea(contour) > 4000) {
						lowestPoint = p.y;
						lowestBigContour = contour;
					}
				}
			}
			cockpitContours.clear();
			cockpitContours.add(lowestBigContour);

			// With no big dark contour the whole frame counts as cockpit, so the LED mask alone
			// decides.
			if (lowestBigContour != null) {
				cockpitMaskVal = Mat.zeros(cockpitMaskVal.size(), cockpitMaskVal.type());
				Imgproc.drawContours(cockpitMaskVal, cockpitContours, 0, new Scalar(255, 255, 255), -1);
			} else {
				// since there are no cockpit borders at this picture,
				// i.e. positive-random-pictures which ruins this filtering
				// the cockpit mask is all white,
				// i.e. everything corresponds to cockpit
				cockpitMaskVal = new Mat(cockpitMaskVal.size(), cockpitMaskVal.type(), new Scalar(255));
			}
		}

		// Widens the cockpit mask by 50 px to each side.
		Imgproc.dilate(cockpitMaskVal, cockpitMaskVal, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(100, 1)));

		return cockpitMaskVal;
	}

	private Mat computeValLEDMask(Mat val) {
		// very bright parts mean white parts corresponding to led bulbs
		Mat LEDMaskVal = new Mat();

		// compute leds bulbs mask
		// the values of the bulb parts are assumbed high
		Core.inRange(val, new Scalar(245), new Scalar(255), LEDMaskVal);

		// reduce noise
		{
			Imgproc.erode(LEDMaskVal, LEDMaskVal, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 2)));
			Imgproc.dilate(LEDMaskVal, LEDMaskVal, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(8, 8)));
		}

		// remove big contours, i.e. other big bright areas
		{
			List<MatOfPoint> leds = new LinkedList<>();
			Imgproc.findContours(LEDMaskVal, leds, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

			for (Iterator<MatOfPoint> contourIterator = leds.iterator(); contourIterator.hasNext();) {
				MatOfPoint contour = contourIterator.next();
				// Blobs over 1300 px area are too large to be a bulb.
				if (Imgproc.contourArea(contour) > 1300) {
					contourIterator.remove();
				}
			}
			LEDMaskVal = Mat.zeros(LEDMaskVal.size(), LEDMaskVal.type());
			// Redraws only the kept contours, filled.
			Imgproc.drawContours(LEDMaskVal, leds, -1, new Scalar(255), -1);
		}
		return LEDMaskVal;
	}

}
