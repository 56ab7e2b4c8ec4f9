package com.github.beldetro;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.graphstream.algorithm.Toolkit;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;
import org.graphstream.stream.file.FileSource;
import org.graphstream.stream.file.FileSourceEdge;

/**
 * Modèle SIR plus soin (soignable définitivement ou seulement pour un certain nombre d'itération avant d'être à nouveau sensible ?).
 */
public class Epidemi {
    private Graph g;
    private Node origin;

    /** permet par exemple d'ajouter tel attribut de contamination */
    private Consumer<Node> infection;
    /** soin à définir */
    private Consumer<Node> soin;

    private Consumer<Graph> before;

    /** definit les cas où un noeud est contaminé */
    private Predicate<Node> isInfected;

    /** nom de l'attribut ajouté au noeud contaminé */
    public static final String INFECTED = "infected";
    public static final String IMMUNE = "immune";
    public static final Random random = new Random();

    /** pour chaque itération on associe un nombre de noeud infecté */
    public ArrayList<Integer> countInfected;

    /** temps correspondant à la dernière simulation qui a été effectuez ou est en cours*/
    private int time;

    public Epidemi(Graph g) {
        this.g = g;
        countInfected = new ArrayList<>();
        before = graph -> {};
    }

    public void init(Node n) {
        origin = n;
    }

    public Consumer<Node> getInfection() {
        return infection;
    }

    public void setInfection(Consumer<Node> infection) {
        this.infection = infection;
    }

    public Consumer<Node> getSoin() {
        return soin;
    }

    public void setSoin(Consumer<Node> soin) {
        this.soin = soin;
    }

    public Predicate<Node> getIsInfected() {
        return isInfected;
    }

    public Consumer<Graph> getBefore() {
        return before;
    }

    public void setBefore(Consumer<Graph> before) {
        this.before = before;
    }

    public void setIsInfected(Predicate<Node> isInfected) {
        this.isInfected = isInfected;
    }

    private Stream<Node> getInfectedNodeStream() {
        return g.getNodeSet().stream().filter(isInfected);
    }

    public ArrayList<Integer> getCountInfected() {
        return countInfected;
    }

    public int getCountInfected(int i) {
        return countInfected.get(i);
    }

    public int getTime() {
        return time;
    }

    public Graph getGraph() {
        return g;
    }

    /**
     * Runs t steps and fills countInfected with t + 1 entries, where entry 0 is the state before
     * any step. setInfection, setSoin and setIsInfected must be called first, and init must be
     * called before the first run.
     */
    public void run(int t, double ratioEpi, double ratioSoin) {
        time = t;
        countInfected = new ArrayList<>();

        // Applying soin to every node clears infection left over from a previous run before the
        // origin is infected again.
        g.getNodeSet().forEach(n -> {
            soin.accept(n);
        });

        // The origin is infected before the hook runs, so a hook that filters on isInfected leaves
        // the origin out.
        infection.accept(origin);

        /*hook sur le temps 0 installé*/
        this.before.accept(g);

        countInfected.add((int)getInfectedNodeStream().count()); //temps 0

        for (int i = 0; i < t; ++i) {
            // There is one draw per infected node, not per edge: a node spreads to all of its
            // neighbours or to none of them.
            getInfectedNodeStream().collect(Collectors.toList()).forEach(n -> {
                if (ratioEpi > random.nextDouble() && isInfected.test(n)) {
                    n.getEdgeSet().forEach(e -> getInfection().accept(e.getOpposite(n)));
                }
            });

            // Every node gets a cure draw, whether or not it is infected.
            g.getNodeSet().forEach(n -> {
                if (ratioSoin > random.nextDouble()) {
                    getSoin().accept(n); //+ ou - de la population est soignée n'importe quand
                }
            });

            countInfected.add((int)getInfectedNodeStream().count()); //temps i + 1
        }
    }

    public static void stat(Epidemi epidemi, String name) {
        // The out directory must already exist, or the writer fails and only the stack trace is
        // printed.
        File f = new File("out/" + name);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {

            // Index i goes up to time inclusive, matching the t + 1 counts. Each line holds the
            // step, the count and the fraction, for example 35 of 70 nodes gives 0.50000.
            for (int i = 0; i <= epidemi.getTime(); ++i) {
                bw.append(String.format("%2d%15d%15.5f%n",
                        i,
                        epidemi.getCountInfected(i),
                        (double) epidemi.getCountInfected(i) / epidemi.getGraph().getNodeCount()).
                        replace(",", "."));
                bw.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        String filePath = "src/main/resources/graph.txt";
        Graph graph = new DefaultGraph("fichier");

        FileSource fs = new FileSourceEdge();

        // the graph listens to the file source, so every event read
        // by the parser is applied to the graph
        fs.addSink(graph);
        try {
            // Read the whole edge file, does not display anything
            fs.readAll(filePath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Epidemi epidemi = new Epidemi(graph);
        epidemi.init(Toolkit.randomNode(graph));


        /*SIR classic*/
        epidemi.setInfection(n -> n.setAttribute(INFECTED, true));
        epidemi.setSoin(n -> n.setAttribute(INFECTED, false));
        epidemi.setIsInfected(n -> n.hasAttribute(INFECTED) && (Boolean)n.getAttribute(INFECTED));

        // The spread chance is 10/70 ≈ 0.143 and the cure chance is 5/70 ≈ 0.071 per step.
        epidemi.run(90, (double) 10 / 70, (double) 5 / 70);
        stat(epidemi, "epi_sans_condi.gnu");

        epidemi.setInfection(n -> {
            if (!n.hasAttribute(IMMUNE) || !(Boolean)n.getAttribute(IMMUNE)) {
                n.setAttribute(INFECTED, true);
            }
        });
        epidemi.setSoin(n -> n.setAttribute(INFECTED, false));
        //random 1/2 noeud
        epidemi.setBefore(graph1 -> {
            // Integer division picks half the nodes, for example 75 nodes gives 37. Infected
            // nodes, including the origin, are not made immune.
            Toolkit.randomNodeSet(graph1, graph1.getNodeCount() / 2).stream().
                    filter(epidemi.getIsInfected().negate()).forEach(n -> n.setAttribute(IMMUNE, true));
        });
        epidemi.run(90, (double) 10 / 70, (double) 5 / 70);
        stat(epidemi, "epi_immu_alea.gnu");

        // on efface l'immunité laissée par la simulation précédente
        graph.getNodeSet().forEach(n -> n.removeAttribute(IMMUNE));
        epidemi.setBefore(graph1 -> {
            Toolkit.randomNodeSet(graph1, graph1.getNodeCount() / 2).stream().
                    filter(epidemi.getIsInfected().negate()).forEach(n -> {
                n.setAttribute(IMMUNE, true);
                // Neighbours are marked immune even when they are already infected. Immunity only
                // blocks new infection.
                n.getEdgeSet().forEach(e -> e.getOpposite(n).setAttribute(IMMUNE, true));
            });
        });

        epidemi.run(90, (double) 10 / 70, (double) 5 / 70);
        stat(epidemi, "epi_immu_selective.gnu");
    }
}
