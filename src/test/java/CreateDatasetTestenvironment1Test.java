/*
 * Runs CreateTestDatasetMain.createDatasetTestenvironment1 and parses the XML file it leaves under
 * ressources. The test checks the picture order, the translation offsets of the first two pictures
 * and the LED count of the second. The OpenCV native library is loaded once before the test,
 * because OpenCV classes cannot be used without it.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.Core;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs in a fork of its own (see pom.xml), so createDatasetTestenvironment1 starts as if called
 * alone.
 */
public class CreateDatasetTestenvironment1Test {

	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/**
	 * Compares the three translation attributes within 1e-3, so a stored value such as 0.51907
	 * still matches an expected 0.5191.
	 */
	private static void assertOffsets(Element picture, double dx, double dy, double dz) {
		assertEquals(dx, Double.parseDouble(picture.getAttribute("expectedDx")), 1e-3);
		assertEquals(dy, Double.parseDouble(picture.getAttribute("expectedDy")), 1e-3);
		assertEquals(dz, Double.parseDouble(picture.getAttribute("expectedDz")), 1e-3);
	}

	@Test
	public void calledAloneItWritesTheSecondDataset() throws Exception {
		CreateTestDatasetMain.createDatasetTestenvironment1();

		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("ressources/input-data-test-environment-1-z.xml")).getDocumentElement();
		NodeList pictures = root.getElementsByTagName("picture");
		// Expected file order: 61 first, then 56 to 70 in ascending order without 61.
		String[] names = { "61", "56", "57", "58", "59", "60", "62", "63", "64", "65", "66", "67", "68", "69", "70" };
		assertEquals(names.length, pictures.getLength());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i] + ".png", ((Element) pictures.item(i)).getAttribute("filename"));

		assertOffsets((Element) pictures.item(0), -22, 0, -59);
		assertOffsets((Element) pictures.item(1), -22, 0.5191, -58.89);
		// The second picture, 56.png, must list all nine LEDs.
		assertEquals(9, ((Element) pictures.item(1)).getElementsByTagName("led").getLength());
	}
}
