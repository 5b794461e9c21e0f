// Stand-in for GriefPrevention (no registry serves it): only what Allay calls.
package me.ryanhamshire.GriefPrevention;

public enum ClaimPermission { Build, Inventory }
