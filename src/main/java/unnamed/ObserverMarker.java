package unnamed;

/**
 * Marks a lifecycle observer. getInfoType follows only supertypes that carry this marker.
 */
public interface ObserverMarker {
}
