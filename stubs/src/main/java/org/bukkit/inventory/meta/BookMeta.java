// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

public interface BookMeta extends WritableBookMeta {
    enum Generation { ORIGINAL, COPY_OF_ORIGINAL, COPY_OF_COPY, TATTERED }

    boolean hasTitle();
    String getTitle();
    boolean setTitle(String title);
    boolean hasAuthor();
    String getAuthor();
    void setAuthor(String author);
    boolean hasGeneration();
    Generation getGeneration();
    void setGeneration(Generation generation);
}
