package chemical.applications.units.conversor

/**
 * Has no members, so instances hold no state and only inherit Any's methods.
 */
class Guinda {

}
