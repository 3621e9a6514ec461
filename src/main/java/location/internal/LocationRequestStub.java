package location.internal;

public final class LocationRequestStub implements o8.e_2 {
}
