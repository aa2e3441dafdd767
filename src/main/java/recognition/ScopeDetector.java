package recognition;

/**
 * Scope reading is done by com.belnevio.scope.ScopeReader; this keeps toMat for the collection mode.
 */
public class ScopeDetector extends ImageMatcher {
}
