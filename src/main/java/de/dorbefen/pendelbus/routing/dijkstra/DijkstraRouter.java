/*
 * Finds timetables between two stops with a Dijkstra search over a network whose connections are
 * bits of a long. findTimeTables starts a RouteSearch at time 0 for day mask 62. run calls search
 * again and again, each time one minute after the last solution's departure, until the target is
 * no longer reached. search fills per-stop arrays of cost, arrival, predecessor and leg data, and
 * buildSolution walks the predecessor chain back from the target into a flat int array. When a
 * solution holds on only some of the search's days, the search splits into two child searches, one
 * for those days and one for the rest, and merges what they find; each search can also be rendered
 * as Graphviz DOT for a DotWriter.
 */
package de.dorbefen.pendelbus.routing.dijkstra;

import de.dorbefen.pendelbus.model.Network;
import de.dorbefen.pendelbus.model.TimeTableCodec;
import de.dorbefen.pendelbus.model.Weekdays;
import de.dorbefen.pendelbus.support.bits.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static de.dorbefen.pendelbus.support.bits.BitPacking.bitMask;
import static de.dorbefen.pendelbus.support.bits.BitPacking.lowBitsMask;
import static de.dorbefen.pendelbus.support.bits.BitPacking.lowestSetBit;

public class DijkstraRouter extends TimeTableCodec {

    private final Network graph;
    private DotWriter writer;

    public DijkstraRouter(Network graph) {
        this.graph = graph;
        
        // Connections are addressed as bits of a long in the adjacency masks, so a network with
        // more than 64 of them is refused.
        if(graph.getConnectionCount() > 64)
            throw new TooManyNodesException();
    }

    /**
     * Receives the DOT visualisation of each later search; null writes none.
     */
    public void setWriter(DotWriter writer) {
        this.writer = writer;
    }

    public static String algorithmName() {
        return "DijkstraV2";
    }

    /**
     * Holds the state of one search for a fixed day mask, source and target. Its per-stop arrays
     * are shared by every search call, so one RouteSearch runs only one search at a time.
     */
    private static class RouteSearch {

        private final Network graph;
        /**
         * adjacency[i][j] is a bitmask of the connections leading from stop i to stop j; each set
         * bit is one connection index.
         */
        private final long[][] adjacency;
        /**
         * Day bitmask this search must cover; in run, a solution valid on fewer of these days
         * causes a split.
         */
        private int weekdays;

        private final int source;
        private final int target;

        /**
         * Dijkstra cost per stop, where Integer.MAX_VALUE marks a stop not yet reached; the arrays
         * below describe the leg that gave each stop its current cost.
         */
        private final int[] distance;
        private final int[] arrivalTime;
        private final int[] predecessor;
        private final int[] viaEdge;
        /**
         * Days on which the leg into each stop runs, taken from leg.days.
         */
        private final int[] dayMask;
        private final int[] waits;
        private final int[] rideTimes;
        private final int[] durations;
        private final int[] hops;

        private final ArrayList<int[]> solutions = new ArrayList<int[]>(50);
        private long openNodes;
        /**
         * DOT text per solution, keyed by the array itself; int[] keeps identity equals and
         * hashCode, so only the same array instance finds its graph.
         */
        private HashMap<int[], CharSequence> dotGraphs;
        private DotWriter writer;

        /**
         * Child search for a subset of the parent's days. It shares the parent's writer and starts
         * without solutions: it runs from the parent's start time, so it finds the parent's earlier
         * solutions again.
         */
        public RouteSearch(RouteSearch source, int weekdays) {
            // The child's days are the requested days intersected with the parent's, so a child
            // never covers a day the parent does not.
            this(source.graph, weekdays & source.weekdays, source.source, source.target);
            setWriter(source.writer);
        }

        public RouteSearch(Network graph, int weekdays, int source, int target) {
            this.graph = graph;
            this.adjacency = graph.getTransferMasks();
            this.weekdays = weekdays;

            this.source = source;
            this.target = target;

            final int size = graph.getStopCount();
            this.distance = new int[size];
            this.arrivalTime = new int[size];
            this.predecessor = new int[size];
            this.viaEdge = new int[size];
            this.dayMask = new int[size];
            this.waits = new int[size];
            this.rideTimes = new int[size];
            this.durations = new int[size];
            this.hops = new int[size];
        }

        /**
         * Renders the current search state as one DOT cluster; node ids carry the step prefix, so
         * clusters from different steps share no nodes, and node < 0 labels the cluster as the
         * solution.
         */
        private CharSequence subgraphDot(int node, int current) {
            StringBuilder dot = new StringBuilder(1024);

            dot.append("subgraph cluster_").append(current).append(" {");

            if (node >= 0)
                dot.append("label=\"step #").append(current).append(" visited ").append(graph.getStationName(node)).
                        append("\";");
            else
                dot.append("label=\"Solution\";");

            String prefix = "N" + current;

            // Once the target has a finite cost, every stop on its predecessor chain back to the
            // source is set in a bitmask so those stops can be drawn filled.
            long solutionNodes = 0;
            if (distance[this.target] < Integer.MAX_VALUE) {
                int pathNode = this.target;
                while (pathNode != source) {
                    solutionNodes |= bitMask(pathNode);
                    pathNode = predecessor[pathNode];
                }
                solutionNodes |= bitMask(pathNode);
            }

            for (int i = 0; i < adjacency.length; i++) {
                dot.append(prefix).append('_').append(i);

                dot.append('[');

                dot.append("label=\"");
                dot.append(graph.getStationName(i));

                if (distance[i] < Integer.MAX_VALUE) { // reached
                    dot.append("\\n").append(TimeFormat.formatMinutes(arrivalTime[i]));
                    dot.append("\\ndistance=").append(distance[i]);
                }
                dot.append('"');

                boolean isSolutionNode = (bitMask(i) & solutionNodes) != 0;

                if (i == source || i == this.target) {
                    dot.append(",style=\"bold");
                    dot.append(isSolutionNode ? ",filled" : "");
                    dot.append('"');
                } else if (isSolutionNode)
                    dot.append(",style=\"filled\"");

                dot.append("];");

                // Draws the edge from the predecessor, labelled with up to three characters of the
                // connection id; departure is the predecessor's arrival plus the wait stored for
                // this stop.
                if (predecessor[i] != Integer.MAX_VALUE) {
                    dot.append(prefix).append('_').append(predecessor[i]);
                    dot.append(" -> ");
                    dot.append(prefix).append('_').append(i);

                    String connectionId = graph.getConnectionId(viaEdge[i]);
                    final int t0 = arrivalTime[predecessor[i]] + this.waits[i];
                    String departure = TimeFormat.formatMinutes(t0);
                    String arrival = TimeFormat.formatMinutes(arrivalTime[i]);
                    dot.append("[label=\"");
                    dot.append(connectionId.substring(0, Math.min(3, connectionId.length())));
                    dot.append("\\n").append(departure).append('-').append(arrival).append('"');
                    dot.append("];");
                }
            }

            dot.append("}");
            return dot;
        }

        /**
         * Each new entry is checked only against the first n entries that were present before the
         * merge. Entries from others are not checked against each other.
         */
        private static void mergeSolutions(ArrayList<int[]> solutions, Collection<int[]> others) {
            int n = solutions.size();

            outer:
            for (int[] other : others) {
                for (int i = 0; i < n; i++) {
                    if (sameTimetable(solutions.get(i), other))
                        continue outer;
                }
                solutions.add(other);
            }
        }

        /**
         * Linear scan of the open-stop bitmask for the smallest cost. Because the test is <=, a
         * tie goes to the higher stop index, and a stop is returned even when every open stop is
         * unreached, so the result is never -1 while openNodes is non-zero; search detects the
         * unreachable case from that stop's cost.
         */
        private int pollClosest() {
            long bits = openNodes;
            int closing = -1;

            int minDistance = Integer.MAX_VALUE;

            while (bits != 0) {
                final int node = lowestSetBit(bits);
                bits &= ~bitMask(node);
                if (distance[node] <= minDistance) {
                    minDistance = distance[node];
                    closing = node;
                }
            }

            openNodes &= ~bitMask(closing);
            return closing;
        }

        /**
         * Opens every stop and resets only distance and predecessor; the other per-stop arrays
         * keep values from earlier searches until a stop is relaxed again. A predecessor of
         * MAX_VALUE tells subgraphDot there is no incoming edge.
         */
        private void initSearch(final int timeOfDay) {
            openNodes = lowBitsMask(graph.getStopCount());

            Arrays.fill(distance, Integer.MAX_VALUE);
            Arrays.fill(predecessor, Integer.MAX_VALUE);

            this.distance[source] = 0;
            this.arrivalTime[source] = timeOfDay;
            this.hops[source] = 0;
        }

        private void writeDotFiles(DotWriter writer) {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String fileNamePrefix = timestamp + "_" +
                    graph.getStationName(source) + "-" + graph.getStationName(this.target) + "_";

            try {
                for (int[] solutionLog : solutions) {
                    // Only solutions still in the list are written. An exception from the writer
                    // ends the writing of the remaining files.
                    CharSequence dotGraph = dotGraphs.get(solutionLog);
                    if (dotGraph != null) {
                        String departure = TimeFormat.formatMinutes(getDepartureTime(solutionLog));
                        // Colons in the formatted departure are replaced, so the file name
                        // contains none.
                        departure = departure.replace(':', '-');
                        String fileName = fileNamePrefix + departure + ".dot";
                        writer.write(fileName, dotGraph);
                    }
                }
            } catch (Exception e) {
                // do nothing...
            }
        }

        private boolean isReached() {
            return distance[this.target] != Integer.MAX_VALUE;
        }

        /**
         * Layout of the returned solution:
         * <ul>
         * <li>0: weekdays</li>
         * <li>1: total distance/costs</li>
         * <li>2: total waiting time</li>
         * <li>3: total travel time</li>
         * <li>4: total ride time</li>
         * <li>5: number of stops</li>
         * <li><b>length == 8 + 5 * numberOfStops</b></li>
         * </ul>
         *
         * @param timeOfDay
         * @return the solution, or null if the target is not reached
         */

        private int[] search(final int timeOfDay) {
            // Each call starts again from timeOfDay; dot collects one cluster per closed stop plus
            // a final solution cluster.
            initSearch(timeOfDay);
            StringBuilder dot = null;
            if (writer != null) {
                dot = new StringBuilder(1024);
                dot.append("digraph G{");
            }

            Network.Leg leg = new Network.Leg();

            int step = 0;
            // Each pass closes the open stop with the lowest cost and relaxes every connection
            // that leaves it.
            while (openNodes != 0) {
                final int i = pollClosest();

                // Once the target is closed, its cost is final.
                if (i == this.target)
                    break;
                if (distance[i] == Integer.MAX_VALUE) // no more reachable nodes
                    break;

                final int t0 = this.arrivalTime[i];
                final int totalDuration = totalDuration(i);
                // atOrigin compares the time since timeOfDay with the travel durations summed back
                // to the source; at the source both are 0, so it holds there.
                final boolean atOrigin = this.arrivalTime[i] - timeOfDay == totalDuration;

                final int hopCount = this.hops[i] + 1;

                for (int j = 0, jn = adjacency.length; j < jn; j++) {

                    // Visits the set connection bits from lowest to highest, clearing each after
                    // use.
                    for (long bits = adjacency[i][j]; bits != 0; bits &= ~bitMask(lowestSetBit(bits))) {
                        final int l = lowestSetBit(bits);

                        if (atOrigin && j == this.target && this.graph.isAtOrigin(l)) {
                            continue; // connection skipped while still at the origin
                        }

                        // route fills the reused leg for connection l from stop i to stop j at
                        // time t0 on this search's days; an invalid leg cannot be used.
                        graph.route(leg, l, weekdays, t0, i, j);
                        if (!leg.valid)
                            continue;

                        // The penalty is waived only for connections that isAtOrigin reports for l
                        // and that either end at the target or start at the source.
                        boolean penalty = !graph.isAtOrigin(l) || j != this.target;
                        penalty = penalty && !(graph.isAtOrigin(l) && i == this.source);

                        // Penalised legs cost 10 more and count travel time twice: travelTime 15,
                        // waitTime 5 and rideTime 3 add 48 with the penalty and 23 without.
                        final int newDistance = distance[i] + (penalty ? 10 : 0) + leg.travelTime *
                                (penalty ? 2 : 1) + leg.waitTime + leg.rideTime;

                        // A strictly lower cost wins. On a tie, a leg from the source with a
                        // longer wait than the stored one wins (a later start for the same cost),
                        // as does a leg running on more days.
                        if (newDistance < distance[j] ||
                                (newDistance == distance[j] && ((i == this.source && leg.waitTime > waits[j]) ||
                                        Integer.bitCount(leg.days) > Integer.bitCount(dayMask[j])))) {

                            this.distance[j] = newDistance;
                            this.predecessor[j] = i;
                            this.arrivalTime[j] = leg.arrivalTime;
                            this.hops[j] = hopCount;
                            this.viaEdge[j] = l;
                            this.dayMask[j] = leg.days;
                            this.waits[j] = leg.waitTime;
                            this.durations[j] = leg.travelTime;
                            this.rideTimes[j] = leg.rideTime;
                        }
                    }
                }

                if (dot != null) {
                    dot.append(subgraphDot(i, step));
                    dot.append('\n');
                }

                step++;
            }

            int[] solution = null;
            if (isReached()) {
                solution = buildSolution(timeOfDay);

                if (dot != null) {
                    dot.append(subgraphDot(-1, step));
                    dot.append('\n');
                    if (dotGraphs == null)
                        dotGraphs = new HashMap<int[], CharSequence>();
                    dotGraphs.put(solution, dot.append('}'));
                }
            }

            return solution;
        }

        /**
         * Sums the travel durations along the predecessor chain back to the source; an unreached
         * stop gives MAX_VALUE.
         */
        private int totalDuration(final int node) {
            if (this.distance[node] == Integer.MAX_VALUE)
                return Integer.MAX_VALUE;

            int totalDuration = 0;
            int n = node;

            while (n != this.source) {
                totalDuration += durations[n];
                n = this.predecessor[n];
            }

            return totalDuration;
        }

        private int[] lastSolution() {
            if (solutions.size() > 0)
                return solutions.get(solutions.size() - 1);
            return null;
        }

        private int[] buildSolution(final int timeOfDay) {
            final int hopCount = hops[this.target];
            // Records are filled from the end backwards while walking the predecessor chain, so
            // the first hop's record starts at index 8.
            final int[] output = new int[5 * hopCount + 6 + 2];

            int record = output.length;

            int totalDistance = distance[target];

            // Starts at 127 and keeps only the days shared by every hop's leg.
            int weekdays = 127;
            int totalWaitTime = 0;
            int totalTravelTime = 0;
            int totalRideTime = 0;

            int node = this.target;
            while (node != this.source) {
                record -= 5;

                // Record layout: wait before the leg, connection index, -1, arrival time, stop
                // reached.
                output[record + 0] = this.waits[node];
                output[record + 1] = this.viaEdge[node];
                output[record + 2] = -1;
                output[record + 3] = this.arrivalTime[node];
                output[record + 4] = node;

                weekdays &= this.dayMask[node];

                totalWaitTime += this.waits[node];
                totalTravelTime += this.durations[node];
                totalRideTime += this.rideTimes[node];

                node = this.predecessor[node];
            }

            // Indices 6 and 7 act as the arrival and stop slots of a source record starting at
            // offset 3. The first hop's wait moves into the departure time and is zeroed and left
            // out of the total: timeOfDay 470 with a first wait of 10 departs at 480.
            final int firstWaitTime = output[8];

            output[6] = timeOfDay + firstWaitTime;
            output[7] = source;
            output[8] = 0;

            totalWaitTime -= firstWaitTime;

            // If the first stop (index 12) was reached with a positive duration and the second hop
            // waits there (index 13), that wait moves before departure. Departure (6) and first
            // arrival (11) shift by it: 480, 495 and a wait of 5 become 485, 500 and 0.
            if (totalTravelTime > 0 && hopCount > 1 && durations[output[12]] > 0) {
                final int reducedWaitTime = output[13];
                if (reducedWaitTime > 0) {
                    output[6] += reducedWaitTime;
                    output[11] += reducedWaitTime;

                    output[13] = 0;

                    totalWaitTime -= reducedWaitTime;
                }
            }

            output[5] = hops[this.target];
            output[4] = totalRideTime;
            output[3] = totalTravelTime;
            output[2] = totalWaitTime;
            output[1] = totalDistance;
            output[0] = weekdays;

            return output;
        }

        public Collection<int[]> getSolutions() {
            return solutions;
        }

        @Override public String toString() {
            return "State for weekdays: " + Integer.toBinaryString(weekdays) +
                    ", open nodes: " + Long.toBinaryString(openNodes) + "";
        }

        public void run(int timeOfDay) {

            int[] log = search(timeOfDay);

            while (log != null) {
                final int solWeekdays = getFlags(log);

                // If the solution holds on every day of this search, it is kept and searching
                // continues later in the day; otherwise the day set is split.
                if ((weekdays & solWeekdays) == weekdays) {
                    if (!solutions.isEmpty()) {
                        final int arrivalTime = getArrivalTime(log);
                        final int cost = getCost(log);
                        int[] last = lastSolution();
                        // Drops trailing solutions that the new one beats by arriving no later at
                        // a lower cost; clearFlag is applied with this search's days to each one
                        // removed.
                        while (last != null &&
                                arrivalTime <= getArrivalTime(last) &&
                                cost < getCost(last)) {
                            solutions.remove(solutions.size() - 1);
                            clearFlag(last, weekdays);
                            last = lastSolution();
                        }
                    }

                    solutions.add(log);
                    // The next search starts one after this solution's departure. The loop ends
                    // when the target is no longer reached.
                    log = search(getDepartureTime(log) + 1);
                } else {
                    RouteSearch daysSearch = null;
                    RouteSearch otherDaysSearch = null;
                    // With an empty day mask there are no days to split by, so the first stop on
                    // the path whose leg does not run on all of this search's days supplies the
                    // split.
                    if (solWeekdays == 0) {
                        for (int i = 0, hopCount = hops[target]; i < hopCount; i++) {
                            final int stop = getStop(log, i);
                            if ((dayMask[stop] & weekdays) == weekdays)
                                continue;

                            final int stopDays = dayMask[stop];
                            daysSearch = new RouteSearch(this, stopDays);
                            otherDaysSearch = new RouteSearch(this, Weekdays.complement(stopDays));
                            break;
                        }
                    } else {
                        daysSearch = new RouteSearch(this, solWeekdays);
                        otherDaysSearch = new RouteSearch(this, Weekdays.complement(solWeekdays));
                    }

                    // Both children start at this search's timeOfDay and replace all solutions
                    // found so far. This search then writes no DOT files itself; children that
                    // share the writer write their own.
                    assert daysSearch != null;
                    daysSearch.run(timeOfDay);
                    assert otherDaysSearch != null;
                    otherDaysSearch.run(timeOfDay);

                    solutions.clear();
                    solutions.addAll(daysSearch.solutions);
                    // Solutions for the remaining days are added unless an equal timetable is
                    // already listed.
                    mergeSolutions(solutions, otherDaysSearch.solutions);
                    return;
                }
            }

            if (writer == null)
                return;

            writeDotFiles(writer);
        }

        public void setWriter(DotWriter writer) {
            this.writer = writer;
        }
    }

    @Override
    public Collection<int[]> findTimeTables(int source, int target) {

        // Negative stops or the same source and target give an empty list without searching.
        if (source < 0 || target < 0 || source == target)
            return Collections.emptyList();

        // Every top-level search covers day mask 62 from time 0; the returned collection is the
        // searcher's own list.
        RouteSearch searcher = new RouteSearch(graph, 62, source, target);
        searcher.setWriter(writer);
        searcher.run(0);

        return searcher.getSolutions();
    }

    /**
     * Receives each DOT graph under the file name built in writeDotFiles.
     */
    public interface DotWriter {
        void write(String name, CharSequence dot);
    }
}
