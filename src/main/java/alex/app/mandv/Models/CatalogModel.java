/*
 * Holds a catalog's owner id, title and hash, with hash starting as null.
 */
package alex.app.mandv.Models;

public class CatalogModel {

    public int ownerId;
    public String title, hash;

    public CatalogModel() {
        hash = null;
        ownerId = -34384434;
    }

}
