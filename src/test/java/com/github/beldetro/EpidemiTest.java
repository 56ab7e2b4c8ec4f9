/*
 * Tests Epidemi's spread simulation. The star helper builds a centre with five leaves and sets the
 * origin plus the infection, cure and infected-test callbacks. Each test calls run with a step
 * count and two ratios, then checks the per-step infected counts from getCountInfected. The last
 * two tests read back the columns that stat and main write under out/, after clearing stale files.
 */
package com.github.beldetro;

import static com.github.beldetro.Epidemi.IMMUNE;
import static com.github.beldetro.Epidemi.INFECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.graphstream.graph.Graph;
import org.graphstream.graph.implementations.DefaultGraph;
import org.junit.Test;

public class EpidemiTest {

    /** Une étoile de centre "c" et de cinq feuilles, le centre étant l'origine, réglée comme dans main. */
    private static Epidemi star() {
        Graph g = new DefaultGraph("etoile");
        g.addNode("c");
        for (int i = 0; i < 5; ++i) {
            g.addNode("f" + i);
            g.addEdge("c" + i, "c", "f" + i);
        }
        Epidemi epidemi = new Epidemi(g);
        epidemi.init(g.getNode("c"));
        epidemi.setInfection(n -> {
            // Infection only marks a node whose IMMUNE attribute is absent or false, so an
            // immunised node stays healthy.
            if (!n.hasAttribute(IMMUNE) || !(Boolean)n.getAttribute(IMMUNE)) {
                n.setAttribute(INFECTED, true);
            }
        });
        epidemi.setSoin(n -> n.setAttribute(INFECTED, false));
        // A node that never got the INFECTED attribute counts as healthy.
        epidemi.setIsInfected(n -> n.hasAttribute(INFECTED) && (Boolean)n.getAttribute(INFECTED));
        return epidemi;
    }

    @Test
    public void runSpreadsFromTheOriginToEveryNode() {
        Epidemi epidemi = star();
        // "x" pend à la feuille "f0" : atteint au second pas seulement, un saut par pas
        epidemi.getGraph().addNode("x");
        epidemi.getGraph().addEdge("f0x", "f0", "x");
        // The counts hold steps+1 values: 1 for the origin alone, 6 once the centre reaches its
        // five leaves, 7 once f0 passes it to x, then 7 again.
        epidemi.run(3, 1, 0);
        assertEquals(Arrays.asList(1, 6, 7, 7), epidemi.getCountInfected());
    }

    @Test
    public void runRules() {
        Epidemi epidemi = star();
        // un second run repart de zéro : seule l'origine est infectée
        epidemi.run(2, 1, 0);
        // With the spread ratio at 0 nothing new is infected, and the count of 1 shows the earlier
        // run's infections were cleared.
        epidemi.run(2, 0, 0);
        assertEquals(Arrays.asList(1, 1, 1), epidemi.getCountInfected());

        // ratioSoin 1 : tout le monde est soigné à chaque pas
        epidemi.run(2, 1, 1);
        // With the cure ratio at 1, every infected node, the origin included, is cured at each
        // step, so the count drops to 0.
        assertEquals(Arrays.asList(1, 0, 0), epidemi.getCountInfected());

        // le hook voit l'origine déjà infectée ; un noeud immunisé n'est jamais infecté
        epidemi.setBefore(g -> g.getNodeSet().stream().filter(epidemi.getIsInfected().negate())
                .forEach(n -> n.setAttribute(IMMUNE, true)));
        // Since the origin is already infected when the hook runs, every other node turns immune
        // and the count stays at 1.
        epidemi.run(2, 1, 0);
        assertEquals(Arrays.asList(1, 1, 1), epidemi.getCountInfected());
    }

    @Test
    public void statWritesOneLinePerStep() throws IOException {
        Epidemi epidemi = star();
        epidemi.run(2, 1, 0);
        File f = new File("out/test_stat.gnu");
        try {
            Epidemi.stat(epidemi, f.getName());
            // Each line holds the step, the count and the count over the 6 nodes to five decimals:
            // 1/6 gives 0.16667.
            assertEquals(Arrays.asList(
                    " 0              1        0.16667",
                    " 1              6        1.00000",
                    " 2              6        1.00000"), Files.readAllLines(f.toPath()));
        } finally {
            f.delete();
        }
    }

    @Test
    public void mainWritesTheThreeScenarios() throws IOException {
        String[] names = {"epi_sans_condi.gnu", "epi_immu_alea.gnu", "epi_immu_selective.gnu"};
        for (String name : names) {
            new File("out/" + name).delete(); // pas de résultat d'un run précédent
        }
        Epidemi.main(new String[0]);
        Pattern line = Pattern.compile("([ \\d]\\d) {2,}(\\d+) {2,}(\\d\\.\\d{5})");
        for (String name : names) {
            List<String> lines = Files.readAllLines(new File("out/" + name).toPath());
            // 91 lines are one per step plus the initial state.
            assertEquals(name, 91, lines.size());
            for (int i = 0; i < lines.size(); ++i) {
                Matcher m = line.matcher(lines.get(i));
                assertTrue(name + ": " + lines.get(i), m.matches());
                assertEquals(i, Integer.parseInt(m.group(1).trim()));
                int count = Integer.parseInt(m.group(2));
                assertTrue(count >= 0 && count <= 70);
                // The fraction is of 70 nodes, and the comma swap keeps a comma-decimal locale
                // from breaking the comparison.
                assertEquals(String.format("%.5f", count / 70.0).replace(",", "."), m.group(3));
            }
        }
    }
}
