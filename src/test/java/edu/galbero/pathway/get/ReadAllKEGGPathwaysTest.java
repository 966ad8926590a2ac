/*
 * Feeds reformatPathwayInfo a pathway listing with class, subclass and pathway lines and checks
 * the tab-separated table it writes.
 */
package edu.galbero.pathway.get;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadAllKEGGPathwaysTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void numbersClassesSubclassesAndPathways() throws Exception {
        File in = ReadPathwaysTest.write(tmp.newFile("classes.txt"),
                "<javascript:toggle('A1')>*Metabolism*\n"
                + "<javascript:toggle('B1')>Carbohydrate metabolism\n"
                + "00010 <a href=show_pathway?map00010>  Glycolysis / Gluconeogenesis\n"
                + "00020 <a href=show_pathway?map00020>  Citrate cycle (TCA cycle)\n"
                + "<javascript:toggle('B2')>Energy metabolism\n"
                + "00190 <a href=show_pathway?map00190>  Oxidative phosphorylation\n");
        File out = new File(tmp.getRoot(), "out.txt");

        new ReadAllKEGGPathways().reformatPathwayInfo(in.getPath(), out.getPath());

        // Class and subclass rows have five empty fields, then a code and the name without
        // asterisks: A1 becomes 0, B1 0.1, B2 0.2. Pathway rows give a running number, the
        // subclass code, the id with ko and with map, and the name with leading spaces trimmed.
        assertEquals(Arrays.asList(
                "\t\t\t\t\t0\tMetabolism",
                "\t\t\t\t\t0.1\tCarbohydrate metabolism",
                "1\t0.1\tko00010\tmap00010\tGlycolysis / Gluconeogenesis",
                "2\t0.1\tko00020\tmap00020\tCitrate cycle (TCA cycle)",
                "\t\t\t\t\t0.2\tEnergy metabolism",
                "3\t0.2\tko00190\tmap00190\tOxidative phosphorylation"),
                Files.readAllLines(out.toPath()));
    }
}
