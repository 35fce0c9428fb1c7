/*
 * Data holder for one imported line, where the string color and the int _color are separate
 * fields. getImportHashCode hashes only the string fields, writing a null color as -1 and a null
 * lastChange as a dash.
 */
package de.dorbefen.pendelbus.io.model;

import de.dorbefen.pendelbus.util.HashUtils;

public class Line {

    public String id;
    public String name;
    public String color;
    public String lastChange;

    private int _color;

    public String getImportHashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append("id").append(id == null ? "" : id);
        sb.append("name").append(name == null ? "" : name);
        sb.append("color").append(color == null ? "-1" : color);
        sb.append("lastChange").append(lastChange == null ? "-" : lastChange);
        return HashUtils.hashString(sb.toString());
    }

    public int get_color() {
        return _color;
    }

    public void set_color(int color) {
        this._color = color;
    }

    @Override
    public String toString() {
        return "{Line id=" + id + " name=" + name + " color=" + color + " lastChange=" + lastChange + "}";
    }
}
