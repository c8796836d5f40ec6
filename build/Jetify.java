// Build step: rewrites the support-library AARs (android.support.*) to AndroidX with jetifier-processor.
// Run by exec-maven-plugin as `java -cp <jetifier class path> build/Jetify.java <in dir> <out dir>`.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        Set<FileMapping> mappings = new HashSet<>();
        for (File f : in.listFiles((d, n) -> n.endsWith(".aar"))) {
            File to = new File(out, f.getName());
            if (!to.exists() || to.lastModified() < f.lastModified()) mappings.add(new FileMapping(f, to));
        }
        if (mappings.isEmpty()) return;
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false,
                false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS()).transform2(mappings, true, false);
    }
}
