/*
 * Instruments Foo and runs it with 2 as argument. It then lays the recorded points over Foo's
 * source lines and checks the summary each line gives once its pairs are adjusted against the line
 * below. A hand-built line then shows the counter swap on its own.
 */
package com.lanvotro.coverage;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class LineCoverageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachLineShowsItsHitsAndBranches() throws Exception {
        // Coverage state lives in static CoverageManager members that the tests share, so it is
        // cleared before this run.
        CoverageManager.forgetEverything();
        File classes = Samples.compile(tmp.newFolder("classes"), new String[] {"Foo"});
        Samples.instrument(tmp.getRoot(), classes, new String[] {"com.example.Foo", "com.example.Foo$Bar"});
        Samples.call(Samples.loader(new File(tmp.getRoot(), "instr")), "com.example.Foo", "run", int.class, new Integer(2));

        LineCoverage[] lines = LineCoverage.load(new File(getClass().getResource("/samples/com/example/Foo.java").toURI()), null);
        LineCoverage.addPoints(CoverageManager.getCoverage("com.example.Foo", false), lines);
        String[] summaries = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            if (i + 1 < lines.length) {
                // Each line except the last is adjusted against its successor before it is
                // summarized.
                lines[i].adjustPairs(lines[i + 1]);
            }
            summaries[i] = lines[i].summarize();
        }
        assertEquals("        if (n > 2) {", lines[17].getText());
        assertEquals("1/2 2x", summaries[17]);
        assertEquals("0x", summaries[18]);
        assertEquals("2x", summaries[20]);
        assertEquals("", summaries[0]);

        // an || swaps the counters of its pair once, whatever points follow
        LineCoverage line = new LineCoverage("if (aaaa || b) {");
        int[][] kindAndCount = {{2, 3}, {1, 1}, {0, 4}};
        for (int i = 0; i < kindAndCount.length; i++) {
            CoverageRecord point = new CoverageRecord(kindAndCount[i][0], i, 0, 1);
            point.updateCount(kindAndCount[i][1]);
            line.addPoint(point);
        }
        line.adjustPairs(new LineCoverage("}"));
        // The first two points start at counts 3 and 1 and end at 1 and 3.
        assertEquals(1, ((CoverageRecord) line.getPoints().get(0)).getCount());
        assertEquals(3, ((CoverageRecord) line.getPoints().get(1)).getCount());
    }
}
