// Stand-in for the server's API (no registry serves it): only what Allay calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface WritableBookMeta extends ItemMeta {
    boolean hasPages();
    List<String> getPages();
    void setPages(List<String> pages);
    String getPage(int page);
    int getPageCount();
}
