package res;
public final class ResMenus {
}
