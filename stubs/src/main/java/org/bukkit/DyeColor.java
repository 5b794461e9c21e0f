// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit;

public enum DyeColor {
    WHITE(0xF9FFFE, 0xF0F0F0), ORANGE(0xF9801D, 0xEB8844), MAGENTA(0xC74EBD, 0xC354CD), LIGHT_BLUE(0x3AB3DA, 0x6689D3),
    YELLOW(0xFED83D, 0xDECF2A), LIME(0x80C71F, 0x41CD34), PINK(0xF38BAA, 0xD88198), GRAY(0x474F52, 0x434343),
    LIGHT_GRAY(0x9D9D97, 0xABABAB), CYAN(0x169C9C, 0x287697), PURPLE(0x8932B8, 0x7B2FBE), BLUE(0x3C44AA, 0x253192),
    BROWN(0x835432, 0x51301A), GREEN(0x5E7C16, 0x3B511A), RED(0xB02E26, 0xB3312C), BLACK(0x1D1D21, 0x1E1B1B);

    private final Color color;
    private final Color firework;

    DyeColor(int color, int firework) { this.color = Color.fromRGB(color); this.firework = Color.fromRGB(firework); }

    public Color getColor() { return color; }
    public Color getFireworkColor() { return firework; }
}
