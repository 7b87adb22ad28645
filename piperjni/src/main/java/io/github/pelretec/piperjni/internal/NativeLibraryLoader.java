/*
 * Loads the piper-jni native library and its ONNX Runtime dependencies once per JVM, and finds the
 * eSpeak NG data directory. load() first takes the library path from a system property, or copies
 * the library and its dependencies from classpath resources into a temp directory. It loads the
 * dependencies found beside the library, then the library itself, and checks that piper_version
 * answers. It then finds the eSpeak data from a property or unzips the bundled archive, and caches
 * that path in espeakNGDir. Each temp directory is deleted by its own shutdown hook.
 */
package io.github.pelretec.piperjni.internal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class NativeLibraryLoader {

    private static final String LIB_NAME = "piper-jni";
    /**
     * Set true only after the libraries load and the data lookup both return, so an exception
     * anywhere in load() leaves it false.
     */
    private static volatile boolean loaded = false;
    /**
     * Stays null when no data property is set and no bundled zip exists; getESpeakNGData can fill
     * it in later.
     */
    private static volatile Path espeakNGDir;

    record Platform(String os, String arch, String ext, String libPrefix, List<String> deps) {

        /**
         * Lazily cached; two threads racing may both call detect, but they get equal results, so
         * the last write is harmless.
         */
        private static volatile Platform current;

        static Platform current() {
            var p = current;
            if (p == null) {
                p = detect(System.getProperty("os.name", ""), System.getProperty("os.arch", ""));
                current = p;
            }
            return p;
        }

        /**
         * Matching is by substring on lowercased names, e.g. "Linux" with "amd64" gives linux,
         * x86-64, ".so", "lib" and the two Linux ONNX Runtime files; other OS or arch values throw
         * UnsupportedOperationException.
         */
        static Platform detect(String rawOsName, String rawArchName) {
            var osName = rawOsName.toLowerCase(Locale.ROOT);
            var archName = rawArchName.toLowerCase(Locale.ROOT);

            String os, ext, prefix;
            List<String> deps;

            if (osName.contains("nux") || osName.contains("nix") || osName.contains("aix")) {
                os = "linux";
                ext = ".so";
                prefix = "lib";
                deps = List.of(
                        "libonnxruntime_providers_shared.so",
                        "libonnxruntime.so");
            } else if (osName.contains("mac") || osName.contains("darwin")) {
                os = "macos";
                ext = ".dylib";
                prefix = "lib";
                deps = List.of("libonnxruntime.dylib");
            } else if (osName.contains("win")) {
                os = "windows";
                ext = ".dll";
                prefix = "";
                deps = List.of("onnxruntime_providers_shared.dll", "onnxruntime.dll");
            } else {
                throw new UnsupportedOperationException("Unsupported operating system: " + osName);
            }

            String arch;
            if (archName.equals("x86_64") || archName.equals("amd64") || archName.equals("x86-64")) {
                arch = "x86-64";
            } else if (archName.equals("aarch64") || archName.equals("arm64")) {
                arch = "aarch64";
            } else {
                throw new UnsupportedOperationException("Unsupported architecture: " + archName);
            }

            return new Platform(os, arch, ext, prefix, deps);
        }

        String resourceDir() {
            // For example, macos and aarch64 give "/native/macos-aarch64", and resourcePath() then
            // gives "/native/macos-aarch64/libpiper-jni.dylib".
            return "/native/" + os + "-" + arch;
        }

        String libraryFileName() {
            return libPrefix + LIB_NAME + ext;
        }

        String resourcePath() {
            return resourceDir() + "/" + libraryFileName();
        }
    }

    private NativeLibraryLoader() {}

    /**
     * Double-checked locking: the volatile read skips the lock once loading has finished, and the
     * second check inside the lock stops two threads from both loading.
     */
    public static void load() throws IOException {
        if (loaded) {
            return;
        }

        synchronized (NativeLibraryLoader.class) {
            if (!loaded) {
                loadLibraries();
                espeakNGDir = locateOrExtractESpeakNGData();
                loaded = true;
            }
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void loadLibraries() throws IOException {
        var libraryPath = locateLibrary();
        // Dependencies are loaded from the library's own directory first, so they are already in
        // the process when the library is loaded.
        loadDependencies(libraryPath.getParent());

        System.load(libraryPath.toAbsolutePath().toString());
        validateVersion(libraryPath);
    }

    /**
     * Any Throwable from the native call, such as an UnsatisfiedLinkError, is rethrown as a
     * LinkageError that names the file loaded; a null or blank version is also rejected.
     */
    private static void validateVersion(Path source) {
        String version;
        try {
            version = PiperBinding.piper_version();
        } catch (Throwable throwable) {
            throw new LinkageError(
                    "Failed to query piper version from '" + source + "': " + throwable.getMessage(),
                    throwable);
        }

        if (version == null || version.isBlank()) {
            throw new LinkageError("Failed to query piper version from '" + source + "': version is empty");
        }
    }

    /**
     * piper.library.path takes precedence, and a blank value counts as unset. The value may name
     * the file itself or a directory holding getLibraryFileName(). Once a property is set, a
     * missing target throws and never falls back to the bundled resources.
     */
    static Path locateLibrary() throws IOException {
        var customPath = System.getProperty("piper.library.path");
        if (customPath == null || customPath.isBlank()) {
            customPath = System.getProperty("io.github.pelretec.piperjni.libdir");
        }

        if (customPath != null && !customPath.isBlank()) {
            var p = Path.of(customPath);
            if (Files.isRegularFile(p)) {
                return p.toAbsolutePath();
            }
            if (Files.isDirectory(p)) {
                var direct = p.resolve(getLibraryFileName());
                if (Files.isRegularFile(direct)) {
                    return direct.toAbsolutePath();
                }
                throw new FileNotFoundException(
                        "Configured native library directory does not contain '"
                        + getLibraryFileName() + "': " + customPath);
            }
            throw new FileNotFoundException(
                    "Configured native library path does not exist: " + customPath);
        }
        return extractFromResources();
    }

    /**
     * The main library is checked before any temp directory is made. Dependencies are copied
     * first, under their own names next to the library, which is what loadDependencies later looks
     * for. On any failure the directory is deleted and the error rethrown.
     */
    private static Path extractFromResources() throws IOException {
        var platform = Platform.current();
        var resourcePath = platform.resourcePath();
        if (NativeLibraryLoader.class.getResource(resourcePath) == null) {
            throw new FileNotFoundException(
                    "Bundled native library not found on classpath: " + resourcePath +
                    "\nBuild the native library first or specify -Dpiper.library.path=...");
        }

        var targetDir = createManagedTempDir("piper-jni-native-");
        try {
            for (var depName : platform.deps()) {
                copyResource(platform.resourceDir() + "/" + depName, targetDir.resolve(depName));
            }

            var target = targetDir.resolve(platform.libraryFileName());
            copyResource(resourcePath, target);
            return target.toAbsolutePath();
        } catch (Throwable t) {
            deleteQuietly(targetDir);
            throw t;
        }
    }

    /**
     * A missing resource throws FileNotFoundException; the target file is created or truncated,
     * then filled by streaming.
     */
    private static void copyResource(String resource, Path target) throws IOException {
        try (InputStream is = NativeLibraryLoader.class.getResourceAsStream(resource)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found on classpath: " + resource);
            }
            try (OutputStream os = Files.newOutputStream(target)) {
                is.transferTo(os);
            }
        }
    }

    /**
     * Dependencies are loaded in list order, and any file that is absent is skipped without error,
     * so a custom directory holding only the main library still loads.
     */
    private static void loadDependencies(Path libDir) {
        if (libDir == null || !Files.isDirectory(libDir)) {
            return;
        }
        for (var depName : getPlatformDependentLibraries()) {
            var depPath = libDir.resolve(depName);
            if (Files.isRegularFile(depPath)) {
                System.load(depPath.toAbsolutePath().toString());
            }
        }
    }

    /**
     * Returns the cached path without extracting anything, so it is null before load() or when no
     * data was found.
     */
    public static Path getLoadedESpeakNGData() {
        return espeakNGDir;
    }

    /**
     * Looks the data up again if the cached path is null or its directory has been removed, for
     * example by a cleanup hook. When nothing is bundled, every call repeats the lookup and
     * returns null.
     */
    public static Path getESpeakNGData() throws IOException {
        var path = espeakNGDir;
        if (path == null || !Files.exists(path)) {
            synchronized (NativeLibraryLoader.class) {
                path = espeakNGDir;
                if (path == null || !Files.exists(path)) {
                    path = locateOrExtractESpeakNGData();
                    espeakNGDir = path;
                }
            }
        }
        return path;
    }

    /**
     * A configured path must be an existing directory. Otherwise the bundled zip is copied into a
     * fresh temp directory and unpacked into its "espeak-ng-data" subdirectory, and the zip copy
     * is then deleted. If no zip is bundled, null is returned.
     */
    static Path locateOrExtractESpeakNGData() throws IOException {
        var customPath = System.getProperty("piper.espeak.data.path");
        if (customPath != null && !customPath.isBlank()) {
            var p = Path.of(customPath);
            if (!Files.isDirectory(p)) {
                throw new FileNotFoundException(
                        "Configured eSpeak NG data directory does not exist or is not a directory: "
                        + customPath);
            }
            return p.toAbsolutePath();
        }

        var zipResource = "/espeak-ng-data.zip";
        if (NativeLibraryLoader.class.getResource(zipResource) == null) {
            // No espeak-ng data bundled in JAR
            return null;
        }

        var tempDir = createManagedTempDir("piper-jni-espeak-");
        try {
            var tempZip = tempDir.resolve("espeak-ng-data.zip");
            copyResource(zipResource, tempZip);

            var destDir = tempDir.resolve("espeak-ng-data");
            extractZipTo(tempZip, destDir);
            Files.deleteIfExists(tempZip);
            return destDir.toAbsolutePath();
        } catch (Throwable t) {
            deleteQuietly(tempDir);
            throw t;
        }
    }

    /**
     * Entries are processed in name order. A failure partway through leaves the files already
     * written, and the caller's cleanup removes them.
     */
    static void extractZipTo(Path archiveFile, Path destPath) throws IOException {
        Files.createDirectories(destPath);
        var normalizedDest = destPath.toAbsolutePath().normalize();

        try (var archive = new ZipFile(archiveFile.toFile())) {
            List<? extends ZipEntry> entries = archive.stream()
                    .sorted(Comparator.comparing(ZipEntry::getName))
                    .toList();
            for (ZipEntry entry : entries) {
                // For example, with destination /tmp/d the entry "../e" normalizes to /tmp/e,
                // which is not under /tmp/d and is rejected.
                var entryDest = normalizedDest.resolve(entry.getName()).normalize();
                // Reject entries that would escape the destination directory
                if (!entryDest.startsWith(normalizedDest)) {
                    throw new IOException("Bad zip entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(entryDest);
                } else {
                    // Parent directories are created even when the archive lists no directory
                    // entry for them.
                    Files.createDirectories(entryDest.getParent());
                    Files.copy(archive.getInputStream(entry), entryDest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Each directory gets its own shutdown hook. If the JVM is already shutting down,
     * addShutdownHook throws IllegalStateException, so the directory is removed at once and an
     * IOException is thrown.
     */
    private static Path createManagedTempDir(String prefix) throws IOException {
        var dir = Files.createTempDirectory(prefix);
        try {
            Runtime.getRuntime()
                    .addShutdownHook(new Thread(() -> deleteQuietly(dir),
                            "piper-jni-cleanup-" + dir.getFileName()));
        } catch (IllegalStateException e) {
            deleteQuietly(dir);
            throw new IOException("Failed to register cleanup hook because JVM is shutting down", e);
        }
        return dir;
    }

    private static void deleteQuietly(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse path order deletes children before their parents, so each directory is empty
            // by the time it is removed; individual failures are ignored.
            stream.sorted(Comparator.reverseOrder())
                    .forEach(child -> {
                        try {
                            Files.deleteIfExists(child);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException ignored) {
        }
    }

    /**
     * These accessors all delegate to the cached Platform, so the first call triggers detection
     * and may throw UnsupportedOperationException.
     */
    static String getPlatformResourceDirectory() {
        return Platform.current().resourceDir();
    }

    static String getPlatformResourcePath() {
        return Platform.current().resourcePath();
    }

    static List<String> getPlatformDependentLibraries() {
        return Platform.current().deps();
    }

    static String getLibraryFileName() {
        return Platform.current().libraryFileName();
    }

    static String getLibraryExtension() {
        return Platform.current().ext();
    }
}
