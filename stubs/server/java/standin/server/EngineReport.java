/*
 * Stand-in for the app's fleet server, run on 127.0.0.1 for the app's tests and tries.
 * The engine statistics report: one computation from the hourly records of the data file, answered
 * as GWT rows (engineStatsReport), as CSV text (engineStats.csv) and as a small PDF (engineStats.pdf)
 * written by hand: one or more letter-landscape pages of Courier text lines.
 */
package standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class EngineReport {

    static final String[] HEADER = {"Name", "Distance", "Fuel Used", "Engine Hours", "Idle Hours", "Idle Fuel",
            "MPG", "MPG w/o Idle", "Odometer", "Total Hours"};
    static final String[] KEYS = {"summaryValue", "distanceTraveledFormatted", "fuelUsedFormatted", "engineHoursFormatted",
            "engineIdleHoursFormatted", "idleFuelUsedFormatted", "mpgFormatted", "mpgWoIdleFormatted",
            "lifetimeDistanceTraveledFormatted", "lifetimeEngineHoursFormatted"};
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);

    final List<ObjectNode> rows = new ArrayList<>();
    final String title;
    String message;

    private EngineReport(String title) { this.title = title; }

    /** Sums of hourly records: [day, hour, miles, fuel, engine minutes, idle minutes, idle fuel]. */
    private static final class Agg {
        double miles, fuel, engineMinutes, idleMinutes, idleFuel;

        void add(JsonNode r) {
            miles += r.get(2).asDouble(); fuel += r.get(3).asDouble(); engineMinutes += r.get(4).asDouble();
            idleMinutes += r.get(5).asDouble(); idleFuel += r.get(6).asDouble();
        }

        void add(Agg a) {
            miles += a.miles; fuel += a.fuel; engineMinutes += a.engineMinutes; idleMinutes += a.idleMinutes; idleFuel += a.idleFuel;
        }
    }

    private static String f(String pattern, double v) { return String.format(Locale.US, pattern, v); }

    /** level: "1" grand total, "2" asset total, "3" daily total, "4" hourly total. lifetime null: no odometer. */
    private void row(String label, Agg a, double[] lifetime, String level) {
        ObjectNode o = FleetServer.JSON.createObjectNode();
        o.put("summaryValue", label);
        o.put("distanceTraveledFormatted", f("%,.1f", a.miles));
        o.put("fuelUsedFormatted", f("%,.2f", a.fuel));
        o.put("engineHoursFormatted", f("%,.1f", a.engineMinutes / 60));
        o.put("engineIdleHoursFormatted", f("%,.1f", a.idleMinutes / 60));
        o.put("idleFuelUsedFormatted", f("%,.2f", a.idleFuel));
        o.put("mpgFormatted", a.fuel > 0 ? f("%.2f", a.miles / a.fuel) : "-");
        o.put("mpgWoIdleFormatted", a.fuel - a.idleFuel > 0 ? f("%.2f", a.miles / (a.fuel - a.idleFuel)) : "-");
        o.put("lifetimeDistanceTraveledFormatted", lifetime == null ? "" : f("%,.1f", lifetime[0]));
        o.put("lifetimeEngineHoursFormatted", lifetime == null ? "" : f("%,.1f", lifetime[1]));
        o.put("summaryLevelStyle", level);
        rows.add(o);
    }

    static EngineReport compute(FleetServer s, List<JsonNode> vehicles, String selection, LocalDate start, LocalDate end,
                                ZoneId zone, boolean daily, boolean hourly) {
        String range = FleetServer.DAY.format(start) + " - " + FleetServer.DAY.format(end);
        EngineReport rep = new EngineReport("Engine statistics for " + selection + ", " + range);
        if (end.isBefore(start)) {
            rep.message = "The end date " + FleetServer.DAY.format(end) + " is before the start date " + FleetServer.DAY.format(start) + ".";
            return rep;
        }
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now(zone);
        Agg grand = new Agg();
        int assets = 0;
        List<JsonNode> sorted = new ArrayList<>(vehicles);
        sorted.sort(Comparator.comparing(v -> v.get("name").asText()));
        for (JsonNode v : sorted) {
            // Records that have begun by now, keyed by their start time.
            TreeMap<Long, JsonNode> past = new TreeMap<>();
            for (JsonNode r : s.engine.path(v.get("id").asText())) {
                long at = today.minusDays(r.get(0).asLong()).atTime(r.get(1).asInt(), 0).atZone(zone).toInstant().toEpochMilli();
                if (at < now) past.put(at, r);
            }
            TreeMap<LocalDate, List<Map.Entry<Long, JsonNode>>> days = new TreeMap<>();
            for (Map.Entry<Long, JsonNode> e : past.entrySet()) {
                LocalDate d = ZonedDateTime.ofInstant(Instant.ofEpochMilli(e.getKey()), zone).toLocalDate();
                if (!d.isBefore(start) && !d.isAfter(end)) days.computeIfAbsent(d, x -> new ArrayList<>()).add(e);
            }
            if (days.isEmpty()) continue;
            assets++;
            Agg asset = new Agg();
            for (Map.Entry<LocalDate, List<Map.Entry<Long, JsonNode>>> day : days.entrySet()) {
                Agg dayAgg = new Agg();
                for (Map.Entry<Long, JsonNode> e : day.getValue()) {
                    Agg hour = new Agg();
                    hour.add(e.getValue());
                    dayAgg.add(hour);
                    if (hourly) {
                        rep.row(HOUR.format(Instant.ofEpochMilli(e.getKey()).atZone(zone)), hour,
                                lifetime(v, past, e.getKey() + 3600000L), "4");
                    }
                }
                if (daily) {
                    rep.row(FleetServer.DAY.format(day.getKey()), dayAgg,
                            lifetime(v, past, day.getKey().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()), "3");
                }
                asset.add(dayAgg);
            }
            rep.row(v.get("name").asText(), asset, lifetime(v, past, end.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()), "2");
            grand.add(asset);
        }
        if (assets == 0) {
            rep.message = "No engine statistics were recorded for " + selection + " from " + FleetServer.DAY.format(start)
                    + " to " + FleetServer.DAY.format(end) + ".";
        } else {
            rep.row("Total (" + assets + (assets == 1 ? " asset)" : " assets)"), grand, null, "1");
        }
        return rep;
    }

    /** Odometer and engine hours at the given time: today's readings less what was recorded since. */
    private static double[] lifetime(JsonNode v, TreeMap<Long, JsonNode> past, long at) {
        double miles = v.get("odometer").asDouble(), hours = v.get("engineHours").asDouble();
        for (JsonNode r : past.tailMap(at, true).values()) { miles -= r.get(2).asDouble(); hours -= r.get(4).asDouble() / 60; }
        return new double[] {miles, hours};
    }

    private static String csvCell(String s) {
        return s.contains(",") || s.contains("\"") || s.contains("\n") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    String csv() {
        StringBuilder b = new StringBuilder();
        b.append(String.join(",", List.of(HEADER).stream().map(EngineReport::csvCell).toList())).append("\r\n");
        for (ObjectNode r : rows) {
            List<String> cells = new ArrayList<>();
            for (String k : KEYS) cells.add(csvCell(r.get(k).asText()));
            b.append(String.join(",", cells)).append("\r\n");
        }
        if (message != null) b.append(csvCell(message)).append("\r\n");
        return b.toString();
    }

    private static String pad(String s, int width, boolean right) {
        if (s.length() > width) s = s.substring(0, width);
        String fill = " ".repeat(width - s.length());
        return right ? fill + s : s + fill;
    }

    byte[] pdf() {
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add("");
        StringBuilder h = new StringBuilder(pad(HEADER[0], 26, false));
        for (int i = 1; i < HEADER.length; i++) h.append(pad(HEADER[i], 13, true));
        lines.add(h.toString());
        lines.add("-".repeat(h.length()));
        for (ObjectNode r : rows) {
            String level = r.get("summaryLevelStyle").asText();
            String indent = "4".equals(level) ? "    " : "3".equals(level) ? "  " : "";
            StringBuilder b = new StringBuilder(pad(indent + r.get(KEYS[0]).asText(), 26, false));
            for (int i = 1; i < KEYS.length; i++) b.append(pad(r.get(KEYS[i]).asText(), 13, true));
            lines.add(b.toString());
            if ("2".equals(level) || "1".equals(level)) lines.add("");
        }
        if (message != null) lines.add(message);
        return writePdf(lines);
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else b.append(c >= 32 && c < 127 ? c : '?');
        }
        return b.toString();
    }

    /** A minimal PDF: catalog, page tree, Courier font, then a page and a content stream per 54 lines. */
    static byte[] writePdf(List<String> lines) {
        int perPage = 54;
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder c = new StringBuilder("BT\n/F1 8 Tf\n10 TL\n36 570 Td\n");
            for (String line : lines.subList(p * perPage, Math.min(lines.size(), (p + 1) * perPage))) {
                c.append('(').append(pdfText(line)).append(") Tj T*\n");
            }
            c.append("ET\n");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 792 612] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + c.length() + " >>\nstream\n" + c + "endstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        x.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }
}
