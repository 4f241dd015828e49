import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** The sound setting and best times survive a restart of the emulator with a file record store. */
public class SaveTest {
    @Test
    public void settingsAndBestTimesSurviveARestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        String first = runGame(home, "write");
        assertTrue(first, first.contains("saved true 0"));
        String second = runGame(home, "read");
        assertTrue(second, second.contains("saved false 77"));
    }

    private static String runGame(File home, String mode) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Drms=file", "-Duser.home=" + home, "SaveTest", mode)
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /** In a child JVM: prints the saved settings; mode "write" then saves new ones through the game. */
    public static void main(String[] args) {
        try {
            GameHarness.start();
            System.out.println("saved " + GameHarness.get("GameCanvas", "soundEnabled") + " "
                    + ((int[]) GameHarness.get("GameCanvas", "bestTimes"))[3]);
            if (args[0].equals("write")) {
                GameHarness.set("GameCanvas", "soundEnabled", false);
                ((int[]) GameHarness.get("GameCanvas", "bestTimes"))[3] = 77;
                GameHarness.call("GameCanvas", "saveGameData");
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        // The emulator's threads would keep this JVM alive.
        System.exit(0);
    }
}
