package belnorix.model;

/**
 * A model whose values are kept in a {@link BaseStringMap}, so that it can be read from and saved
 * to a table row.
 */
public interface BaseStringMapObject {

	BaseStringMap getBaseStringMap();

	void setBaseStringMap(BaseStringMap bsm);
}
