/*
 * Stand-in for the translator's cloud endpoint (a cloud function that can't be had here): a small HTTP
 * server on loopback that speaks the protocol RealtimeTranslatorService defines. It does no real
 * speech recognition or machine translation: "asr" describes the speech it was sent (its length and
 * loudness), "translate" renders the text word by word through a small Chinese/English glossary,
 * keeping words it doesn't know, and "tts" synthesises a tone as long as the text.
 * Run: java -cp target/classes:<android-all jar> endpoint.TranslatorEndpoint [port]
 */
package endpoint;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class TranslatorEndpoint {
    private static final Map<String, String> ZH_EN = new LinkedHashMap<>();
    private static final Map<String, String> EN_ZH = new LinkedHashMap<>();

    static {
        String[][] words = {
            {"你好", "hello"}, {"世界", "world"}, {"谢谢", "thank you"}, {"早上好", "good morning"},
            {"再见", "goodbye"}, {"我们", "we"}, {"你", "you"}, {"我", "I"}, {"是", "is"}, {"好", "good"},
            {"今天", "today"}, {"明天", "tomorrow"}, {"天气", "weather"}, {"朋友", "friend"},
            {"语音", "speech"}, {"秒", "seconds"}, {"音量", "volume"}, {"翻译", "translation"},
        };
        for (String[] w : words) {
            ZH_EN.put(w[0], w[1]);
            EN_ZH.put(w[1].toLowerCase(Locale.ROOT), w[0]);
        }
    }

    private final HttpServer server;

    public TranslatorEndpoint(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] out;
            int code = 200;
            try (InputStream in = exchange.getRequestBody()) {
                out = handle(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                code = 400;
                out = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    /** The URL to give the service as endpointUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/translate";
    }

    public void stop() {
        server.stop(0);
    }

    static JSONObject handle(JSONObject req) throws Exception {
        String action = req.getString("action");
        if ("asr".equals(action)) {
            byte[] pcm = Base64.getDecoder().decode(req.getString("audio"));
            int rate = req.optInt("sampleRate", 16000);
            ByteBuffer buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            int n = pcm.length / 2;
            for (int i = 0; i < n; i++) {
                double s = buf.getShort();
                sum += s * s;
            }
            if (n == 0) return new JSONObject().put("text", "");
            String seconds = String.format(Locale.ROOT, "%.1f", n / (double) rate);
            long volume = Math.round(Math.sqrt(sum / n));
            String lang = req.optString("lang", "zh-CN");
            String text = lang.startsWith("zh") ? "语音 " + seconds + " 秒 音量 " + volume
                    : "speech " + seconds + " seconds volume " + volume;
            return new JSONObject().put("text", text).put("lang", lang.startsWith("zh") ? "zh-CN" : "en-US");
        }
        if ("translate".equals(action)) {
            String text = req.getString("text");
            boolean toEnglish = req.optString("targetLang", "en-US").startsWith("en");
            return new JSONObject().put("translatedText", toEnglish ? toEnglish(text) : toChinese(text));
        }
        if ("tts".equals(action)) {
            String text = req.getString("text");
            int rate = 16000;
            int samples = rate * Math.min(5000, 120 * Math.max(1, text.length())) / 1000;
            ByteBuffer out = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < samples; i++) {
                out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
            }
            return new JSONObject().put("audio", Base64.getEncoder().encodeToString(out.array())).put("sampleRate", rate);
        }
        throw new IllegalArgumentException("unknown action " + action);
    }

    private static String toEnglish(String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String match = null;
            for (String zh : ZH_EN.keySet()) {
                if (text.startsWith(zh, i) && (match == null || zh.length() > match.length())) match = zh;
            }
            String word = match != null ? ZH_EN.get(match) : text.substring(i, i + 1);
            i += match != null ? match.length() : 1;
            if (word.isBlank()) continue;
            if (out.length() > 0 && (match != null || Character.isLetterOrDigit(word.charAt(0)))
                    && out.charAt(out.length() - 1) != ' ') out.append(' ');
            out.append(word);
        }
        return out.toString().trim();
    }

    private static String toChinese(String text) {
        StringBuilder out = new StringBuilder();
        String[] words = text.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String two = i + 1 < words.length ? (words[i] + " " + words[i + 1]).toLowerCase(Locale.ROOT) : null;
            if (two != null && EN_ZH.containsKey(two)) {
                out.append(EN_ZH.get(two));
                i++;
                continue;
            }
            String w = words[i].toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
            out.append(EN_ZH.getOrDefault(w, words[i]));
        }
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        TranslatorEndpoint endpoint = new TranslatorEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("translator endpoint at " + endpoint.url());
    }
}
