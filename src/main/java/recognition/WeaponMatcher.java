package recognition;

import com.pelnotro.jyandroid.Extensions.pubg.PubgTypes;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells which weapon a slot crop shows from the PNG crops in a folder, each named after its
 * constant (or ordinal), optionally followed by "_number": "M416.png", "M416_2.png", "2.png".
 * The crop is scaled to each template and the closest one, if at least 90% alike, wins.
 */
public class WeaponMatcher extends ImageMatcher {

    /**
     * The ordinal of "none": a result above it is cut to it where the weapon takes no such part.
     */
    public int limit = 0;

    private final List<Mat> templates = new ArrayList<>();

    private final List<Integer> ordinals = new ArrayList<>();

    /**
     * size: the width (px) at which crops are compared, 0 or less for each template's own.
     */
    public WeaponMatcher(String directory, int size) {
        this(directory, size, PubgTypes.Optic.values());
    }

    protected WeaponMatcher(String directory, int size, Enum<?>[] constants) {
        File[] files = new File(directory).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.toLowerCase().endsWith(".png")) {
                continue;
            }
            name = name.substring(0, name.length() - 4).replaceFirst("_\\d+$", "");
            for (Enum<?> constant : constants) {
                if (constant.name().equalsIgnoreCase(name) || String.valueOf(constant.ordinal()).equals(name)) {
                    Mat template = Imgcodecs.imread(file.getPath(), Imgcodecs.IMREAD_GRAYSCALE);
                    if (template.empty()) {
                        break;
                    }
                    if (size > 0) {
                        Imgproc.resize(template, template, new Size(size, Math.max(1, Math.round((double) template.rows() * size / template.cols()))));
                    }
                    templates.add(template);
                    ordinals.add(constant.ordinal());
                }
            }
        }
    }

    /**
     * The ordinal of the matching constant, or -1 when none is alike enough.
     */
    @Override
    public int match(Integer hint) {
        Mat gray = gray(), scaled = new Mat(), diff = new Mat();
        int result = -1;
        double best = 0.9;
        for (int i = 0; i < templates.size(); i++) {
            Imgproc.resize(gray, scaled, templates.get(i).size());
            Core.absdiff(scaled, templates.get(i), diff);
            double score = 1 - Core.mean(diff).val[0] / 255;
            if (score >= best) {
                best = score;
                result = ordinals.get(i);
            }
        }
        gray.release();
        scaled.release();
        diff.release();
        return result;
    }

    @Override
    public void release() {
        super.release();
        for (Mat template : templates) {
            template.release();
        }
        templates.clear();
        ordinals.clear();
    }
}
