package location.internal;

public final class SettingsRequestStub implements o8.p_2 {
}
