/*
 * Reads, writes, searches and deletes day-price tables. Each is a header row in rental__dayprice
 * plus ordered entry rows in rental__dayprice_entry, linked by dayprice_id. readDayprice puts the
 * header together with its entries and save writes both parts. deleteDayprice reads first, so an
 * unknown id fails before anything is deleted. Searches and listings return headers only, ordered
 * by the sort column.
 */
package itx.erp.sales.rental.service;

import itx.erp.exception.ObjectNotFoundException;
import itx.erp.sales.rental.model.Dayprice;
import itx.erp.sales.rental.model.DaypriceEntry;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.JTBException;
import belnorix.service.ServiceBase;
import belnorix.util.MapUtil;

public class RentalDaypriceService extends ServiceBase {

    public Dayprice readDayprice(Integer id) throws SQLException, JTBException {
	Dayprice p = queryToObject(Dayprice.class, "select * from rental__dayprice where dayprice_id = ?", id);
	// queryToObject yields null for an unknown id, and that becomes ObjectNotFoundException here.
	if (p == null)
	    throw new ObjectNotFoundException("Dayprice not found");
	List<DaypriceEntry> entries = queryToList(DaypriceEntry.class,
		"select * from rental__dayprice_entry where dayprice_id = ? order by sort", id);
	p.setEntries(entries);
	return p;
    }

    public void save(Dayprice p) throws IOException, SQLException {
	connection.save("rental__dayprice", "dayprice_id", p);
	// The entries are saved as a one-to-many set under the id that p holds after the header save.
	connection.saveOTM("rental__dayprice_entry", "dayprice_id", p.getDaypriceId(), p.getEntries());
    }

    public void delete(Dayprice p) throws SQLException {
	connection.query("delete from rental__dayprice where dayprice_id = ?", p.getDaypriceId());
	connection.query("delete from rental__dayprice_entry where dayprice_id = ?", p.getDaypriceId());
    }

    public void deleteDayprice(Integer daypriceId) throws SQLException, JTBException {
	Dayprice p = readDayprice(daypriceId);
	delete(p);
    }

    public QueryResult<Dayprice> searchDayprice(Map<String, Object> opts) throws SQLException, JTBException {
	QueryBuilder b = new QueryBuilder(connection);
	b.setTable("rental__dayprice");

	b.addSelectField("rental__dayprice", "dayprice_id");
	b.addSelectField("rental__dayprice", "name");
	b.addSelectField("rental__dayprice", "edited");
	b.addSelectField("rental__dayprice", "created");

	// q is trimmed and matched anywhere in the name, so "  tent " finds "Big tent".
	if (MapUtil.hasProperty(opts, "q")) {
	    String q = opts.get("q").toString().trim();
	    b.addWhere("name like ? ", "%" + q + "%");
	}

	b.setRawOrderBy("sort");

	ResultSet rs = b.queryResultSet();
	QueryResult<Dayprice> qr = QueryResult.build(Dayprice.class, opts, rs);

	// The result set is closed only after QueryResult.build has read the rows from it.
	rs.close();
	return qr;
    }

    public List<Dayprice> readAllDayprices() throws SQLException, JTBException {
	return queryToList(Dayprice.class, "select * from rental__dayprice order by sort");
    }

}
