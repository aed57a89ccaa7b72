/*
 * Part of the backend stand-in (see BackendStub): stands in for the S3 photo storage (multipart
 * POST upload to <bucket>.s3-accelerate.amazonaws.com, GET from <bucket>.s3.amazonaws.com/<key>),
 * for the backend's image-transform jobs (the output is the uploaded photo really filtered) and
 * for the file host of fonts and images (/files/...; images are solid-colour placeholders made
 * on request, sized by the "-WxH" in their name).
 */
package stub.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.backend.BackendStub.JSONAPI;

class Media {
    private static final Pattern SIZE = Pattern.compile("-(\\d+)x(\\d+)\\.(png|jpg)$");
    private final BackendStub stub;
    private final Path root;
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> generated = new ConcurrentHashMap<>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private static class Job {
        String id, imageUrl, filter, status = "pending";
        int polls;
    }

    Media(BackendStub stub, Path root) {
        this.stub = stub;
        this.root = root;
        System.setProperty("java.awt.headless", "true");
    }

    Path uploaded(String bucket, String key) {
        Path file = root.resolve(bucket).resolve(key).normalize();
        return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
    }

    // ---- files ----
    BackendStub.Res serveFile(String path) {
        String name = path.contains("=") ? path.substring(0, path.indexOf('=')) : path;   // Google-style "=d", "=w100-h100"
        if (name.startsWith("/fonts/")) {
            try (InputStream in = Media.class.getClassLoader().getResourceAsStream("backend/files" + name)) {
                if (in != null) return new BackendStub.Res(200, "font/ttf", in.readAllBytes(), Map.of());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (name.endsWith(".html")) {
            String title = name.substring(name.lastIndexOf('/') + 1, name.length() - 5);
            return new BackendStub.Res(200, "text/html", ("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8), Map.of());
        }
        byte[] bytes = generated.get(name);
        Matcher m = SIZE.matcher(name);
        if (bytes == null && name.startsWith("/img/") && m.find()) {
            int w = Math.min(Integer.parseInt(m.group(1)), 2400), h = Math.min(Integer.parseInt(m.group(2)), 2400);
            bytes = generated.computeIfAbsent(name, k -> encode(placeholder(k, w, h), m.group(3)));
        }
        if (bytes == null) throw new BackendStub.ApiError(404, "404000", "Not found", "No file " + path);
        return new BackendStub.Res(200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", bytes, Map.of());
    }

    private static BufferedImage placeholder(String name, int w, int h) {
        BufferedImage image = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f);
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.setColor(colour.darker());
        g.fillRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- S3 ----
    private static BackendStub.Res s3Error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message + "</Message></Error>";
        return new BackendStub.Res(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    BackendStub.Res s3Upload(BackendStub.Req req) {
        String bucket = req.host.substring(0, req.host.indexOf(".s3-accelerate."));
        // Any method other than POST gets a 405 here, unlike S3, whose accelerated endpoint also
        // serves object PUT and GET requests.
        if (!req.method.equals("POST")) return s3Error(405, "MethodNotAllowed", "Only POST uploads are served");
        if (!bucket.equals(stub.catalogue.uploadBucket())) return s3Error(404, "NoSuchBucket", "The bucket " + bucket + " does not exist");
        String type = String.valueOf(req.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) return s3Error(400, "InvalidRequest", "Expected multipart/form-data");
        // Every form field is read wherever it sits, and no policy, signature or acl field is
        // checked. S3, by contrast, ignores fields placed after the file field and checks a sent
        // policy against its signature.
        Map<String, byte[]> parts = multipart(req.body, type.substring(b + 9).replace("\"", ""));
        byte[] file = parts.get("file");
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : null;
        // The key is stored exactly as sent. "${filename}" is not substituted, whereas S3 replaces
        // it with the uploaded file's name.
        if (key == null || key.isBlank() || file == null) return s3Error(400, "InvalidArgument", "The key field and the file are required");
        byte[] md5 = md5(file);
        if (parts.containsKey("content-md5")
                && !new String(parts.get("content-md5"), StandardCharsets.UTF_8).trim().equals(Base64.getEncoder().encodeToString(md5))) {
            return s3Error(400, "BadDigest", "The Content-MD5 you specified did not match what was received");
        }
        Path target = root.resolve(bucket).resolve(key).normalize();
        if (!target.startsWith(root.resolve(bucket))) return s3Error(400, "InvalidArgument", "Bad key");
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (parts.containsKey("Content-Type")) contentTypes.put(bucket + "/" + key, new String(parts.get("Content-Type"), StandardCharsets.UTF_8));
        // The answer is always 204, whatever success_action_status the form gives. S3 answers 200
        // or 201 (the latter with an XML body) when that field asks for it.
        return new BackendStub.Res(204, null, null, Map.of("ETag", "\"" + HexFormat.of().formatHex(md5) + "\"",
                "Location", "https://" + bucket + ".s3.amazonaws.com/" + key));
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;                 // past "--boundary\r\n"
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                int contentStart = headersEnd + 4, contentEnd = next - 2;      // drop the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                parts.put(name.group(1), content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    BackendStub.Res s3Get(BackendStub.Req req) {
        String bucket = req.host.substring(0, req.host.indexOf(".s3.amazonaws.com"));
        String key = req.path.substring(1);
        Path file = uploaded(bucket, key);
        if (file == null) return s3Error(404, "NoSuchKey", "The specified key does not exist");
        try {
            // Only the body and content type come back, without the ETag and Last-Modified headers
            // that S3 sends on a GET.
            return new BackendStub.Res(200, contentTypes.getOrDefault(bucket + "/" + key, "application/octet-stream"), Files.readAllBytes(file), Map.of());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- image transforms ----
    BackendStub.Res startTransform(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "ImageTransformUpload");
        String typeId = JsonApi.relId(data, "imageTransformType");
        ObjectNode type = typeId == null ? null : stub.store.get("ImageTransformType:" + typeId);
        if (type == null) throw new BackendStub.ApiError(422, "422030", "Invalid transform", "Unknown image transform type " + typeId);
        Job job = new Job();
        job.id = UUID.randomUUID().toString();
        job.imageUrl = JsonApi.text(data, "imageUrl");
        job.filter = type.path("filter").asText();
        jobs.put(job.id, job);
        return transformAnswer(job, 201);
    }

    BackendStub.Res pollTransform(BackendStub.Req req) {
        JsonNode data = JsonApi.data(req, "ImageTransformUploadResult");
        Job job = jobs.get(data.path("id").asText());
        if (job == null) throw new BackendStub.ApiError(404, "404004", "Not found", "No transform job " + data.path("id").asText());
        synchronized (job) {
            job.polls++;
            if (job.status.equals("pending")) job.status = "processing";
            else if (job.status.equals("processing")) job.status = render(job) ? "completed" : "failed";
        }
        return transformAnswer(job, 200);
    }

    private BackendStub.Res transformAnswer(Job job, int status) {
        ObjectNode r = JsonApi.resource("ImageTransformUpload", job.id);
        ObjectNode a = (ObjectNode) r.get("attributes");
        a.put("imageUrl", job.imageUrl).put("status", job.status);
        if (job.status.equals("completed")) {
            a.put("outputUrl", stub.baseUrl() + "/files/transforms/" + job.id + ".png");
            a.put("presignedThumbnailUrl", stub.baseUrl() + "/files/transforms/" + job.id + "-thumb.png");
        } else if (!job.status.equals("failed")) {
            a.put("retryIn", 1);
        }
        return BackendStub.Res.json(status, JSONAPI, stub.store.doc(r, Map.of()));
    }

    /** The bytes of a photo that is an upload or a file of this server, or null. */
    private byte[] source(String url) throws IOException {
        Matcher s3 = Pattern.compile("^https?://([^/]+)\\.s3\\.amazonaws\\.com/(.+)$").matcher(url);
        if (s3.find() && uploaded(s3.group(1), s3.group(2)) != null) return Files.readAllBytes(uploaded(s3.group(1), s3.group(2)));
        if (url.startsWith(stub.baseUrl() + "/files/")) return serveFile(url.substring((stub.baseUrl() + "/files").length())).body();
        return null;
    }

    /**
     * The lab's processed image of a placed line item: a file of its own on this server, made from the line item's
     * photo (a placeholder when that photo is not here).
     */
    String keepProcessed(String lineItemId, String photoUrl) {
        try {
            byte[] photo = photoUrl == null ? null : source(photoUrl);
            if (photo == null) return stub.baseUrl() + "/files/img/processed-" + lineItemId + "-600x400.png";
            String name = "/processed/" + lineItemId + (photoUrl.endsWith(".png") ? ".png" : ".jpg");
            generated.put(name, photo);
            return stub.baseUrl() + "/files" + name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Filters the job's source photo (an upload or a file of this server) into its output files. */
    private boolean render(Job job) {
        try {
            byte[] source = source(job.imageUrl);
            BufferedImage image = source == null ? null : ImageIO.read(new ByteArrayInputStream(source));
            if (image == null) return false;
            BufferedImage out = filter(image, job.filter);
            generated.put("/transforms/" + job.id + ".png", encode(out, "png"));
            BufferedImage thumb = new BufferedImage(Math.max(1, out.getWidth() / 4), Math.max(1, out.getHeight() / 4), BufferedImage.TYPE_INT_RGB);
            thumb.createGraphics().drawImage(out, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            generated.put("/transforms/" + job.id + "-thumb.png", encode(thumb, "png"));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static BufferedImage filter(BufferedImage in, String filter) {
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int rgb = in.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                int grey = (r * 30 + g * 59 + b * 11) / 100;
                switch (filter) {
                    case "grayscale" -> r = g = b = grey;
                    case "sepia" -> { r = Math.min(255, grey + 40); g = Math.min(255, grey + 20); b = grey; }
                    default -> { r = r / 64 * 64 + 32; g = g / 64 * 64 + 32; b = b / 64 * 64 + 32; }   // posterize
                }
                out.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        return out;
    }
}
