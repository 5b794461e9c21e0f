// Stand-in for Plan (no registry serves it): only what Allay calls.
package com.djrapitops.plan.extension.icon;

public final class Icon {
    private final String name;
    private final Family family;
    private final Color color;

    private Icon(String name, Family family, Color color) {
        this.name = name;
        this.family = family;
        this.color = color;
    }

    public static Builder called(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    public Family getFamily() {
        return family;
    }

    public Color getColor() {
        return color;
    }

    public static final class Builder {
        private final String name;
        private Family family = Family.SOLID;
        private Color color = Color.NONE;

        private Builder(String name) {
            this.name = name;
        }

        public Builder of(Family family) {
            this.family = family;
            return this;
        }

        public Builder of(Color color) {
            this.color = color;
            return this;
        }

        public Icon build() {
            return new Icon(name, family, color);
        }
    }
}
