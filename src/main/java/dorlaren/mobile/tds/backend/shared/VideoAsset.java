package dorlaren.mobile.tds.backend.shared;

/**
 * A vehicle with video, as the video asset list gives it (read by Jackson): the name, object id,
 * date and stored flag of AssetVideoAvailability.
 */
public class VideoAsset extends AssetVideoAvailability {
}
