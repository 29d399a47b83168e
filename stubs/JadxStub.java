// Stand-in for the jadx command-line launcher (no jadx package is served here). Not jadx's CLI:
// it answers the two calls NOIR makes, `--version` and `-d OUT [--no-res] APK`, and hands the
// decompiling on to the jadx library (jadx-core with jadx-dex-input), whose class path
// stubs/jadx resolves from jadx-pom.xml.
import jadx.api.JadxArgs;
import jadx.api.JadxDecompiler;

import java.io.File;

public class JadxStub {
    public static void main(String[] argv) {
        if (argv.length == 1 && argv[0].equals("--version")) {
            System.out.println("1.5.3 (NOIR stand-in on jadx-core)");
            return;
        }
        JadxArgs args = new JadxArgs();
        String apk = null;
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                case "-d" -> args.setOutDir(new File(argv[++i]));
                case "--no-res" -> args.setSkipResources(true);
                default -> apk = argv[i];
            }
        }
        if (apk == null || args.getOutDir() == null) {
            System.err.println("usage: jadx -d OUT [--no-res] APK");
            System.exit(2);
        }
        args.setInputFile(new File(apk));
        try (JadxDecompiler jadx = new JadxDecompiler(args)) {
            jadx.load();
            jadx.save();
            int errors = jadx.getErrorsCount();
            System.out.println("done, errors: " + errors);
            System.exit(errors == 0 && !jadx.getClasses().isEmpty() ? 0 : 1);
        }
    }
}
