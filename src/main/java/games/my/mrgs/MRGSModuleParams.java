package games.my.mrgs;

/**
 * Settings a module is started with, keyed by their class.
 */
public abstract class MRGSModuleParams {
}
