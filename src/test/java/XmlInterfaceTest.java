/*
 * Builds a small Dataset by hand, writes it through XmlInterface.storeDataset into a temporary
 * file, and parses that file back. It checks matrix rows, picture order and attributes, LED child
 * elements, and the empty leds element of a picture without LEDs. The native OpenCV library is
 * loaded first because the test creates Mats.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlInterfaceTest {

	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	public void storeDatasetWritesEveryValue() throws Exception {
		Mat cameraMatrix = new Mat(3, 3, CvType.CV_64F);
		// put fills row by row from (0,0), so row 1 is 0, 700, 239.5, which the writer prints as
		// "0.0 700.0 239.5".
		cameraMatrix.put(0, 0, 700, 0, 319.5, 0, 700, 239.5, 0, 0, 1);
		// Five distortion values form a 5x1 column, so the distortion element gets five row
		// children, and the second holds "-0.7".
		Dataset dataset = new Dataset(new LinkedList<Picture>(), cameraMatrix, new MatOfDouble(0.1, -0.7, 0, 0, 2.6));
		// Picture b is added before a, and LED 3 before LED 2, so the assertions show that output
		// keeps list order instead of sorting.
		dataset.addPicture(new Picture("b.png", Arrays.asList(new LED(3, new Point(10.5, 20), new Point3(1, 2, 3)),
				new LED(2, new Point(60, 21.5), new Point3(4, 5, 6))), -22, 0.5, -58.9, 5, 0, 0));
		// A picture with an empty LED list; the final assertions expect one empty leds element for
		// it.
		dataset.addPicture(new Picture("a.png", new LinkedList<LED>(), -21, 1, -59, 0, 0, -5));
		// The temporary file is removed when the JVM exits, so repeated runs leave nothing behind.
		File file = File.createTempFile("dataset", ".xml");
		file.deleteOnExit();

		new XmlInterface().storeDataset(dataset, file);

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		NodeList cameraRows = ((Element) root.getElementsByTagName("cameraMatrix").item(0)).getElementsByTagName("row");
		assertEquals("0.0 700.0 239.5", cameraRows.item(1).getTextContent());
		NodeList distortionRows = ((Element) root.getElementsByTagName("distortionMatrix").item(0)).getElementsByTagName("row");
		assertEquals(5, distortionRows.getLength());
		assertEquals("-0.7", distortionRows.item(1).getTextContent());

		NodeList pictures = root.getElementsByTagName("picture");
		assertEquals(2, pictures.getLength());
		Element first = (Element) pictures.item(0);
		assertEquals("b.png", first.getAttribute("filename"));
		assertEquals(-22, Double.parseDouble(first.getAttribute("expectedDx")), 0);
		assertEquals(0.5, Double.parseDouble(first.getAttribute("expectedDy")), 0);
		assertEquals(-58.9, Double.parseDouble(first.getAttribute("expectedDz")), 0);
		assertEquals(5, Double.parseDouble(first.getAttribute("expectedRoll")), 0);
		assertEquals(0, Double.parseDouble(first.getAttribute("expectedPitch")), 0);
		Element second = (Element) pictures.item(1);
		assertEquals("a.png", second.getAttribute("filename"));
		assertEquals(-5, Double.parseDouble(second.getAttribute("expectedYaw")), 0);

		NodeList leds = first.getElementsByTagName("led");
		assertEquals(2, leds.getLength());
		// Index 1 is LED 2, the second LED added to b.png.
		Element led = (Element) leds.item(1);
		assertEquals("2", led.getAttribute("number"));
		Element image = (Element) led.getElementsByTagName("imageCoordinate").item(0);
		assertEquals(60, Double.parseDouble(image.getAttribute("x")), 0);
		assertEquals(21.5, Double.parseDouble(image.getAttribute("y")), 0);
		Element world = (Element) led.getElementsByTagName("worldCoordinate").item(0);
		assertEquals(4, Double.parseDouble(world.getAttribute("x")), 0);
		assertEquals(5, Double.parseDouble(world.getAttribute("y")), 0);
		assertEquals(6, Double.parseDouble(world.getAttribute("z")), 0);

		// The picture without LEDs still gets exactly one leds element, and that element has no
		// led children.
		assertEquals(1, second.getElementsByTagName("leds").getLength());
		assertEquals(0, second.getElementsByTagName("led").getLength());
	}
}
