// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

/** Turns what the plugin shows (legacy text, components, dialogs, books, menus) into plain console text. */
final class Show {
    private Show() {}

    /** Legacy text without its § codes. */
    static String plain(String legacy) {
        return legacy == null ? "" : legacy.replaceAll("§.", "");
    }

    /** An Adventure component as plain text; a clickable part is followed by what it runs, e.g. "Yes [/allay yes]". */
    static String plain(Component component) {
        if (component == null) return "";
        StringBuilder out = new StringBuilder();
        if (component instanceof TextComponent text) out.append(text.content());
        else if (component instanceof TranslatableComponent tr) out.append(tr.fallback() != null ? tr.fallback() : tr.key());
        else out.append(PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        for (Component child : component.children()) out.append(plain(child));
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() != ClickEvent.Action.CHANGE_PAGE && click.action() != ClickEvent.Action.COPY_TO_CLIPBOARD)
            out.append(" [").append(click.value()).append(']');
        return plain(out.toString());
    }

    /** BungeeCord components as plain text, clickable parts followed by what they run. */
    static String plain(BaseComponent... components) {
        StringBuilder out = new StringBuilder();
        for (BaseComponent c : components) {
            if (c == null) continue;
            out.append(c instanceof net.md_5.bungee.api.chat.TextComponent t ? t.getText() : c.toPlainText());
            if (c.getExtra() != null && c instanceof net.md_5.bungee.api.chat.TextComponent)
                out.append(plain(c.getExtra().toArray(new BaseComponent[0])));
            var click = c.getClickEvent();
            if (click != null && click.getAction() != net.md_5.bungee.api.chat.ClickEvent.Action.COPY_TO_CLIPBOARD)
                out.append(" [").append(click.getValue()).append(']');
        }
        return plain(out.toString());
    }

    /** An item as "DIAMOND x2 "Name" (lore | lore)". */
    static String item(ItemStack item) {
        if (item == null) return "empty";
        StringBuilder out = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) out.append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) out.append(" \"").append(plain(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) out.append(" (").append(String.join(" | ", meta.getLore().stream().map(Show::plain).toList())).append(')');
        if (meta instanceof PotionMeta potion && potion.hasBasePotionType()) out.append(" of ").append(potion.getBasePotionType().getKey().getKey());
        if (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) out.append(' ').append(book.getStoredEnchants());
        if (!item.getEnchantments().isEmpty()) out.append(' ').append(item.getEnchantments());
        return out.toString();
    }

    /** A menu: its title, then each slot with an item that shows a tooltip. */
    static List<String> menu(String title, Inventory top) {
        List<String> lines = new ArrayList<>();
        lines.add("menu \"" + plain(title) + "\" (" + top.getSize() + " slots; click NAME SLOT):");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            if (item.hasItemMeta() && item.getItemMeta().isHideTooltip()) continue;
            lines.add("  " + slot + ": " + item(item));
        }
        return lines;
    }

    /** A written book: title, author and pages. */
    static List<String> book(ItemStack book) {
        List<String> lines = new ArrayList<>();
        if (book == null || !(book.getItemMeta() instanceof BookMeta meta)) {
            lines.add("book: (none)");
            return lines;
        }
        lines.add("book \"" + plain(meta.getTitle()) + "\" by " + plain(meta.getAuthor()) + ":");
        List<String> pages = meta.getPages();
        for (int i = 0; i < pages.size(); i++) lines.add("  page " + (i + 1) + ": " + plain(pages.get(i)).replace("\n", " / "));
        return lines;
    }

    /** A book from Adventure. */
    static List<String> book(net.kyori.adventure.inventory.Book book) {
        List<String> lines = new ArrayList<>();
        lines.add("book \"" + plain(book.title()) + "\" by " + plain(book.author()) + ":");
        for (int i = 0; i < book.pages().size(); i++) lines.add("  page " + (i + 1) + ": " + plain(book.pages().get(i)).replace("\n", " / "));
        return lines;
    }

    /** Paper's dialog: title, body, inputs, then the buttons with what they run. */
    static List<String> dialog(io.papermc.paper.dialog.Dialog dialog) {
        List<String> lines = new ArrayList<>();
        var base = dialog.base();
        lines.add("dialog \"" + plain(base.title()) + "\":");
        for (var body : base.body())
            if (body instanceof io.papermc.paper.registry.data.dialog.body.DialogBody.PlainMessage m) lines.add("  " + plain(m.contents()));
        for (var input : base.inputs())
            if (input instanceof io.papermc.paper.registry.data.dialog.input.DialogInput.Text t)
                lines.add("  input " + t.key() + ": " + plain(t.label()) + " [" + t.initial() + "]");
        if (dialog.type() instanceof io.papermc.paper.registry.data.dialog.type.DialogType.MultiAction multi) {
            for (var button : multi.actions()) lines.add("  button " + button(button));
            if (multi.exitAction() != null) lines.add("  exit " + button(multi.exitAction()));
        }
        return lines;
    }

    private static String button(io.papermc.paper.registry.data.dialog.ActionButton button) {
        String action = "";
        if (button.action() instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.StaticAction s) action = s.value().value();
        else if (button.action() instanceof io.papermc.paper.registry.data.dialog.action.DialogAction.CommandTemplateAction t) action = t.template();
        return plain(button.label()) + (action.isEmpty() ? "" : " [" + action + "]");
    }

    /** BungeeCord's dialog: title, body, inputs, then the buttons with what they run. */
    static List<String> dialog(net.md_5.bungee.api.dialog.Dialog dialog) {
        List<String> lines = new ArrayList<>();
        var base = dialog.getBase();
        lines.add("dialog \"" + plain(base.title()) + "\":");
        if (base.body() != null) for (var body : base.body())
            if (body instanceof net.md_5.bungee.api.dialog.body.PlainMessageBody m) lines.add("  " + plain(m.contents()));
        if (base.inputs() != null) for (var input : base.inputs())
            if (input instanceof net.md_5.bungee.api.dialog.input.TextInput t)
                lines.add("  input " + t.key() + ": " + plain(t.label()) + " [" + (t.initial() == null ? "" : t.initial()) + "]");
        if (dialog instanceof net.md_5.bungee.api.dialog.MultiActionDialog multi) {
            for (var button : multi.actions()) lines.add("  button " + button(button));
            if (multi.exitAction() != null) lines.add("  exit " + button(multi.exitAction()));
        }
        return lines;
    }

    private static String button(net.md_5.bungee.api.dialog.action.ActionButton button) {
        String action = "";
        if (button.action() instanceof net.md_5.bungee.api.dialog.action.StaticAction s) action = s.clickEvent().getValue();
        else if (button.action() instanceof net.md_5.bungee.api.dialog.action.RunCommandAction r) action = r.template();
        return plain(button.label()) + (action.isEmpty() ? "" : " [" + action + "]");
    }
}
