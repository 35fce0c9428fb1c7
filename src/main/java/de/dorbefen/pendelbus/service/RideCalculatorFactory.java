/*
 * Chooses the routing algorithm in one place: createRideFinder builds a DijkstraRouter over a
 * Network, and getOptimizerId reports that router's name, which RidesRecalculator stores with
 * every result row.
 */
package de.dorbefen.pendelbus.service;

import de.dorbefen.pendelbus.model.Network;
import de.dorbefen.pendelbus.model.TimeTableCodec;
import de.dorbefen.pendelbus.routing.dijkstra.DijkstraRouter;

public class RideCalculatorFactory {

    public static TimeTableCodec createRideFinder(Network network) {
        return new DijkstraRouter(network);
    }

    public static String getOptimizerId() {
        return DijkstraRouter.algorithmName();
    }

}
