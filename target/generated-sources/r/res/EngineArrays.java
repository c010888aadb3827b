package res;
public final class EngineArrays {
}
