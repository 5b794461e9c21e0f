// Stands in for the model behind the Allay gateway (chat.allay.stubs.gateway): no model can be had, so the answer
// is computed from the question itself. A line `tool NAME {json}` calls that client tool and answers with its summary
// and the result it returned (in `tool build`, `"schematic":"FILE"` names a file of the schematics folder, filled in as the catalog
// would); an askx `run /cmd; /cmd` comes back as the commands to run; `button {json}` adds an allay.button.v1
// block; `error CODE` ends the run with that error; anything else is answered from its own words. An ask costs its
// tokens at the rates below.
package chat.allay.stubs.gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plays one ask: writes its frames into an {@link Gateway.Ask}. */
final class Model {
    private static final Pattern TOOL = Pattern.compile("(?m)^\\s*tool\\s+([a-z0-9_]+)\\s*(\\{.*})?\\s*$");
    private static final Pattern BUTTON = Pattern.compile("(?m)^\\s*button\\s+(\\{.*})\\s*$");
    private static final Pattern ERROR = Pattern.compile("^\\s*error\\s+([A-Z_]+)\\s*$");
    private static final Pattern RUN = Pattern.compile("(?s)^\\s*run\\s+(.+)$");
    /** What a token costs, in dollars: $10 a million read, $30 a million written. */
    private static final double INPUT_USD = 10e-6, OUTPUT_USD = 30e-6;

    private Model() {
    }

    /** Answers [request] (a /v1/chat body); [turn] counts the asks of this conversation; [catalog] names schematics. */
    @SuppressWarnings("unchecked")
    static void play(Gateway.Ask ask, Map<String, Object> request, int turn, Function<String, Map<String, Object>> catalog)
            throws InterruptedException {
        String message = String.valueOf(request.getOrDefault("message", ""));
        String mode = String.valueOf(request.getOrDefault("mode", "ask"));
        List<Object> tools = new ArrayList<>((List<Object>) request.getOrDefault("tools", List.of()));
        for (Object tool : (List<Object>) request.getOrDefault("expansion_tools", List.of()))
            tools.add(((Map<String, Object>) tool).get("name"));
        long input = tokens(message);
        ask.frame("model", Map.of("model", "stand-in"));

        Matcher error = ERROR.matcher(message);
        if (error.matches()) {
            ask.frame("error", Map.of("error", error(error.group(1))));
            return;
        }
        ask.frame("reasoning", Map.of("text", "The question has " + words(message) + " words."));

        StringBuilder answer = new StringBuilder();
        Matcher tool = TOOL.matcher(message);
        int calls = 0;
        while (tool.find()) {
            String name = tool.group(1);
            if (!tools.contains(name)) {
                answer.append("There is no tool ").append(name).append(" here. ");
                continue;
            }
            Map<String, Object> args = tool.group(2) == null ? new LinkedHashMap<>() : Json.object(tool.group(2));
            if (name.equals("build") && args.get("schematic") instanceof String file) {
                Map<String, Object> named = catalog.apply(file);
                if (named == null) {
                    answer.append("There is no schematic ").append(file).append(" here. ");
                    continue;
                }
                args.put("schematic", named);
            }
            Map<String, Object> result = ask.call("c" + (++calls), name, args);
            input += tokens(Json.write(result));
            Object summary = result.get("summary");
            String data = Json.write(result.get("result"));
            String said = summary != null && !summary.toString().isEmpty() ? summary + " " + data : data;
            answer.append(name).append(Boolean.TRUE.equals(result.get("refused")) ? " refused: " : " returned: ")
                .append(said.length() > 300 ? said.substring(0, 300) + "…" : said).append(". ");
        }
        Matcher button = BUTTON.matcher(message);
        while (button.find()) {
            Map<String, Object> block = Json.object(button.group(1));
            ask.frame("content", Map.of("type", "allay.button.v1", "button", block));
            answer.append("Here is a button: ").append(block.getOrDefault("label", "?")).append(". ");
        }
        Matcher run = RUN.matcher(message);
        if (mode.equals("askx") && run.matches()) {
            List<String> commands = new ArrayList<>();
            for (String part : run.group(1).split(";")) {
                String command = part.trim();
                if (!command.isEmpty()) commands.add(command.startsWith("/") ? command : "/" + command);
            }
            ask.frame("commands", Map.of("commands", commands));
            answer.append("Running ").append(commands.size()).append(commands.size() == 1 ? " command." : " commands.");
        } else if (mode.equals("task") && calls == 0 && tools.contains("finish")) {
            ask.call("c1", "finish", Map.of("summary", "done: " + first(message, 12)));
        } else if (answer.length() == 0) {
            answer.append("You said: ").append(message.trim()).append(" (").append(words(message))
                .append(" words; message ").append(turn).append(" of this conversation)");
        }
        // The answer streams a word at a time.
        if (answer.length() > 0)
            for (String piece : answer.toString().trim().split("(?<= )")) ask.frame("delta", Map.of("text", piece));
        long output = tokens(answer.toString());
        ask.frame("usage", Map.of("input_tokens", input, "output_tokens", output, "cost_usd", input * INPUT_USD + output * OUTPUT_USD));
    }

    /** The error body of [code], with what the client reads of it. */
    private static Map<String, Object> error(String code) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", "the stand-in was asked for " + code);
        if (code.equals("QUOTA_EXCEEDED"))
            error.put("resets_at", java.time.YearMonth.now(java.time.ZoneOffset.UTC).plusMonths(1).atDay(1) + "T00:00:00Z");
        if (code.equals("RATE_LIMITED")) error.put("retry_after", 5);
        return error;
    }

    private static long tokens(String text) {
        return (text.length() + 3) / 4;
    }

    private static int words(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    private static String first(String text, int words) {
        String[] all = text.trim().split("\\s+");
        return String.join(" ", java.util.Arrays.copyOf(all, Math.min(words, all.length)));
    }
}
