/*
 * Unchecked exception the router throws for networks with over 64 connections.
 */
package de.dorbefen.pendelbus.routing.dijkstra;

public class TooManyNodesException extends RuntimeException {
}
