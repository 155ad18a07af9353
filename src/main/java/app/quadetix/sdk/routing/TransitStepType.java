package app.quadetix.sdk.routing;

/**
 * The kind of one step of a transit route. INTERMEDIATE_POINT marks a stop the user added.
 */
public enum TransitStepType
{
  PEDESTRIAN,
  SUBWAY,
  TRAIN,
  LIGHT_RAIL,
  MONORAIL,
  INTERMEDIATE_POINT
}
