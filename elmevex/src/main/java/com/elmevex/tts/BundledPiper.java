/*
 * What the bundled Piper 1.8 needs: the platforms whose natives the build ships, the bundled
 * English voice, and the command line that runs the piper worker in a child JVM. The voice is
 * copied out of the mod's resources into a temp folder the first time it is asked for. The child
 * JVM is the running java with a classpath made of the places the worker and the JNI binding were
 * loaded from, which are class folders during development and jars in the game.
 */
package com.elmevex.tts;

import com.elmevex.config.PiperSettings;
import com.elmevex.piperworker.Main;

import io.github.pelretec.piperjni.PiperJNI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BundledPiper {
    private static final String VOICE = "/elmevex/voices/en_US-elmevex-medium.onnx";
    /**
     * The extracted model; its config sits beside it with ".json" appended.
     */
    private static Path model;

    private BundledPiper() {}

    /**
     * Names the platform as the JNI loader does, e.g. "Linux" with "amd64" gives "linux-x86-64";
     * only the Linux builds are bundled.
     */
    public static String platform(String os, String arch) throws IOException {
        String name = os.toLowerCase(Locale.ROOT), cpu = arch.toLowerCase(Locale.ROOT);
        boolean linux = name.contains("nux") || name.contains("nix") || name.contains("aix");
        if (linux && (cpu.equals("x86_64") || cpu.equals("amd64") || cpu.equals("x86-64")))
            return "linux-x86-64";
        if (linux && (cpu.equals("aarch64") || cpu.equals("arm64"))) return "linux-aarch64";
        throw new IOException("Bundled Piper does not support " + os + " " + arch
                + "; set a custom Piper executable in the advanced Piper controls");
    }

    /**
     * The bundled voice model, extracted with its ".onnx.json" on first use.
     */
    static synchronized Path model() throws IOException {
        if (model != null) return model;
        Path directory = Files.createTempDirectory("elmevex-voice-");
        directory.toFile().deleteOnExit();
        Path target = directory.resolve(VOICE.substring(VOICE.lastIndexOf('/') + 1));
        for (String suffix : new String[] {"", ".json"}) {
            try (InputStream input = BundledPiper.class.getResourceAsStream(VOICE + suffix)) {
                if (input == null) throw new IOException("Bundled Piper voice is missing: " + VOICE + suffix);
                Path file = Path.of(target + suffix);
                Files.copy(input, file);
                file.toFile().deleteOnExit();
            }
        }
        model = target;
        return model;
    }

    /**
     * java -cp worker:binding [-Dpiper.espeak.data.path=dir] Main model config out speaker
     * lengthScale noiseScale noiseWidth sentenceSilence.
     */
    static List<String> command(PiperSettings settings, String model, Path output) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", location(Main.class) + File.pathSeparator + location(PiperJNI.class)));
        if (!settings.espeakData().isBlank())
            command.add("-Dpiper.espeak.data.path=" + settings.espeakData());
        command.addAll(List.of(Main.class.getName(), model, model + ".json", output.toString(),
                String.valueOf(settings.speaker()), String.valueOf(settings.lengthScale()),
                String.valueOf(settings.noiseScale()), String.valueOf(settings.noiseWidth()),
                String.valueOf(settings.sentenceSilence())));
        return command;
    }

    private static String location(Class<?> type) throws IOException {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (URISyntaxException | RuntimeException exception) {
            throw new IOException("Cannot locate the bundled Piper worker: " + exception.getMessage(), exception);
        }
    }
}
