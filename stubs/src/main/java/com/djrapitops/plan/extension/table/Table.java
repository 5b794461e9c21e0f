// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension.table;

import com.djrapitops.plan.extension.icon.Icon;
import java.util.ArrayList;
import java.util.List;

public final class Table {
    private final List<String> columns;
    private final List<Icon> icons;
    private final List<Object[]> rows;

    private Table(List<String> columns, List<Icon> icons, List<Object[]> rows) {
        this.columns = columns;
        this.icons = icons;
        this.rows = rows;
    }

    public static Factory builder() {
        return new Factory();
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Icon> getIcons() {
        return icons;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public static final class Factory {
        private final List<String> columns = new ArrayList<>();
        private final List<Icon> icons = new ArrayList<>();
        private final List<Object[]> rows = new ArrayList<>();

        private Factory() {
        }

        // Columns are kept in the order they are named: one, two, three ...
        private Factory column(String name, Icon icon) {
            columns.add(name);
            icons.add(icon);
            return this;
        }

        public Factory columnOne(String name, Icon icon) {
            return column(name, icon);
        }

        public Factory columnTwo(String name, Icon icon) {
            return column(name, icon);
        }

        public Factory columnThree(String name, Icon icon) {
            return column(name, icon);
        }

        public Factory columnFour(String name, Icon icon) {
            return column(name, icon);
        }

        public Factory columnFive(String name, Icon icon) {
            return column(name, icon);
        }

        public Factory addRow(Object... values) {
            rows.add(values.clone());
            return this;
        }

        public Table build() {
            return new Table(List.copyOf(columns), List.copyOf(icons), List.copyOf(rows));
        }
    }
}
