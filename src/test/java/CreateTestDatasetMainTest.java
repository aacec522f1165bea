/*
 * Runs CreateTestDatasetMain.createDatasetSimulator and parses the ressources/input-data.xml it
 * writes. The test checks the exact picture order and the roll of picture 36.png. It also checks
 * that each of that picture's nine LEDs carries the world coordinate the tracker's training data
 * holds for its number. The native OpenCV library is loaded first because the generator and
 * LocalHeadTracker use OpenCV classes.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Point3;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import head_tracker.LocalHeadTracker;

public class CreateTestDatasetMainTest {

	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	public void simulatorDatasetListsThePicturesWithTheirLEDs() throws Exception {
		CreateTestDatasetMain.createDatasetSimulator();

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("ressources/input-data.xml")).getDocumentElement();
		NodeList pictures = root.getElementsByTagName("picture");
		// Order is as listed, not sorted: for example 32 comes before 31 and 43 before 36.
		String[] names = { "13", "15", "18", "19", "20", "21", "22", "24", "26", "27", "32", "31", "29", "28", "33", "34", "35",
				"43", "42", "41", "40", "39", "37", "36", "44", "45", "46" };
		assertEquals(names.length, pictures.getLength());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i] + ".png", ((Element) pictures.item(i)).getAttribute("filename"));

		// 36.png (index 23): the whole rig in view
		Element neutral = (Element) pictures.item(23);
		// Tolerance 0: the roll attribute must parse to exactly -1.
		assertEquals(-1, Double.parseDouble(neutral.getAttribute("expectedRoll")), 0);
		NodeList leds = neutral.getElementsByTagName("led");
		assertEquals(9, leds.getLength());
		// The world points come from the tracker's own training data. Each LED's number attribute
		// indexes that array, so the dataset must store the same world coordinates the tracker was
		// trained with, compared exactly through Point3.equals.
		Point3[] trained = new LocalHeadTracker().getTrainingData().getWorldCoordinates();
		for (int i = 0; i < leds.getLength(); i++) {
			Element led = (Element) leds.item(i);
			Element world = (Element) led.getElementsByTagName("worldCoordinate").item(0);
			Point3 expected = trained[Integer.parseInt(led.getAttribute("number"))];
			assertEquals(expected, new Point3(Double.parseDouble(world.getAttribute("x")), Double.parseDouble(world.getAttribute("y")),
					Double.parseDouble(world.getAttribute("z"))));
		}
	}
}
