/*
 * Loads, lists, saves and deletes slot plans together with their hour, day, week and month item
 * rows and the price types they use, through the inherited query helpers and the shared
 * connection. readSlotplan builds a full plan from the plan table and its four item tables, then
 * gathers price types according to the plan's default slot type. listSlotplans and
 * readSlotplanByArticles both call readSlotplan once per plan id. saveSlotplan writes the plan row
 * first so its id can be stamped on every item, then matches each item table to the stored rows by
 * position.
 */
package itx.erp.sales.service;

import itx.erp.sales.model.SlotitemDay;
import itx.erp.sales.model.SlotitemHour;
import itx.erp.sales.model.SlotitemMonth;
import itx.erp.sales.model.SlotitemWeek;
import itx.erp.sales.model.Slotplan;
import itx.erp.sales.model.SlotplanPricetype;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.model.BaseStringMap;
import belnorix.service.ServiceBase;

public class SlotService extends ServiceBase {

	/**
	 * Builds the plan from six kinds of query: the plan row, the four item tables and one price
	 * type lookup per chosen id; the price types attached depend only on getDefaultSlotType.
	 */
	public Slotplan readSlotplan( Integer slotplanId ) throws SQLException, JTBException {
		Slotplan p = queryToObject( Slotplan.class, "select * from sales__slotplan where slotplan_id = ?", slotplanId );
		
		// Hour and day items carry no order by, so their order is whatever the database returns,
		// while weeks and months are sorted by their number.
		List<SlotitemHour> hours = queryToList( SlotitemHour.class, "select * from sales__slotitem_hour where slotplan_id = ?", slotplanId );		
		p.setSlotitemHours(hours);
		
		List<SlotitemDay> days = queryToList( SlotitemDay.class, "select * from sales__slotitem_day sd where slotplan_id = ?", slotplanId );
		p.setSlotitemDays( days );
		
		List<SlotitemWeek> weeks = queryToList( SlotitemWeek.class, "select * from sales__slotitem_week sw where slotplan_id = ? order by weekno", slotplanId );
		p.setSlotitemWeeks( weeks );

		List<SlotitemMonth> months = queryToList( SlotitemMonth.class, "select * from sales__slotitem_month sm where slotplan_id = ? order by monthno", slotplanId );
		p.setSlotitemMonths( months );
		
		// pricetypeIds records ids already loaded so each price type is added once even when many
		// items share it.
		List<SlotplanPricetype> pricetypes = new ArrayList();
		List<Integer> pricetypeIds = new ArrayList();
		if( "hour".equals( p.getDefaultSlotType() ) ) {
			for( SlotitemHour sh: hours ) {
				// A null id is never added to pricetypeIds, so it passes this check and is dropped
				// by the next line instead.
				if( pricetypeIds.contains( sh.getSlotplanPricetypeId() ) ) continue;
				if( sh.getSlotplanPricetypeId() == null ) continue;
				// Unlike the day branch, the hour branch adds the loaded price type without
				// checking whether it is active.
				SlotplanPricetype spt = readPricetype( sh.getSlotplanPricetypeId() );
				pricetypes.add( spt );
				pricetypeIds.add( sh.getSlotplanPricetypeId() );
			}
		}
		if( "day".equals( p.getDefaultSlotType() ) ) {
			for( SlotitemDay sd: days ) {
				if( pricetypeIds.contains( sd.getSlotplanPricetypeId() ) ) continue;
				// A price type that does not load or is inactive is skipped without being
				// recorded, so a later day item with the same id looks it up again.
				SlotplanPricetype spt = readPricetype( sd.getSlotplanPricetypeId() );
				if( spt == null || ! spt.isActive() ) continue;
				pricetypes.add( spt );
				pricetypeIds.add( sd.getSlotplanPricetypeId() );				
			}
		}		
		if( "week".equals( p.getDefaultSlotType() ) ) {
			// Week and month plans take a single price type from the plan's own id field rather
			// than from their items, so the list holds one entry.
			SlotplanPricetype spt = readPricetype( p.getPricetypeIdWeek() );
			pricetypes.add( spt );
		}
		if( "month".equals( p.getDefaultSlotType() ) ) {
			SlotplanPricetype spt = readPricetype( p.getPricetypeIdMonth() );
			pricetypes.add( spt );
		}
		
		p.setPricetypes( pricetypes );
				
		return p;		
	}
	
	/**
	 * Reads every plan row, then re-reads each through readSlotplan so the results carry items and
	 * price types, costing at least five queries per plan.
	 */
	public List<Slotplan> listSlotplans() throws SQLException, JTBException {
		List<Slotplan> l = queryToList( Slotplan.class, "select * from sales__slotplan" );
		List<Slotplan> r = new ArrayList();
		for( Slotplan sp: l ) {
			Slotplan p = readSlotplan( sp.getSlotplanId() );
			r.add( p );
		}
		return r;
	}

	public void saveSlotplan( Slotplan p ) throws IOException, SQLException {
		// The id returned by save is set on the plan before the items are written, because every
		// item row is given this plan id.
		Integer id = connection.save( "sales__slotplan", "slotplan_id", p.getBaseStringMap() );
		p.setSlotplanId(id);

		// Items are matched to stored rows by position: with 3 stored rows and 5 items, items 0 to
		// 2 reuse the stored ids and items 3 and 4 get a null id; with 2 items, stored row 2 is
		// deleted by the loop below.
		List<BaseStringMap> bsms = connection.queryBsmList( "select * from sales__slotitem_hour where slotplan_id = ?", p.getSlotplanId() );
		// x is kept outside the loop so that afterwards it equals the item count, which is where
		// the delete loop starts.
		int x = 0;
		for( x = 0; x < p.getSlotitemHours().size(); x++ ) {
			Integer oldId = null;
			if( x < bsms.size() ) {
				oldId = bsms.get(x).getPropertyInt( "slotitem_hour_id" );
			}
			SlotitemHour si = p.getSlotitemHours().get(x);
			si.setSlotitemHourId(oldId);
			si.setSlotplanId( p.getSlotplanId() );
			Integer siId = connection.save("sales__slotitem_hour", "slotitem_hour_id", si );
			// The id returned by save is written back so the caller's item objects end up holding
			// the row ids.
			si.setSlotitemHourId(siId);
		}
		
		for(; x < bsms.size(); x++ ) {
			connection.query( "delete from sales__slotitem_hour where slotitem_hour_id = ?", bsms.get(x).getPropertyInt( "slotitem_hour_id" ) );
		}
		
		// Day items follow the same positional reuse of stored ids and deletion of surplus rows as
		// hour items.
		bsms = connection.queryBsmList( "select * from sales__slotitem_day where slotplan_id = ?", p.getSlotplanId() );
		for( x = 0; x < p.getSlotitemDays().size(); x++ ) {
			Integer oldId = null;
			if( x < bsms.size() ) {
				oldId = bsms.get(x).getPropertyInt( "slotitem_day_id" );
			}
			SlotitemDay si = p.getSlotitemDays().get(x);
			si.setSlotitemDayId(oldId);
			si.setSlotplanId( p.getSlotplanId() );
			Integer siId = connection.save("sales__slotitem_day", "slotitem_day_id", si );
			si.setSlotitemDayId(siId);
		}		
		for(; x < bsms.size(); x++ ) {
			connection.query( "delete from sales__slotitem_day where slotitem_day_id = ?", bsms.get(x).getPropertyInt( "slotitem_day_id" ) );
		}
		
		// Week items use the same positional matching; the stored rows are read without an order
		// by, so position follows database order.
		bsms = connection.queryBsmList( "select * from sales__slotitem_week where slotplan_id = ?", p.getSlotplanId() );
		for( x = 0; x < p.getSlotitemWeeks().size(); x++ ) {
			Integer oldId = null;
			if( x < bsms.size() ) {
				oldId = bsms.get(x).getPropertyInt( "slotitem_week_id" );
			}
			SlotitemWeek sw = p.getSlotitemWeeks().get(x);
			sw.setSlotitemWeekId( oldId );
			sw.setSlotplanId( p.getSlotplanId() );
			Integer siId = connection.save("sales__slotitem_week", "slotitem_week_id", sw );
			sw.setSlotitemWeekId(siId);
		}		
		for(; x < bsms.size(); x++ ) {
			connection.query( "delete from sales__slotitem_week where slotitem_week_id = ?", bsms.get(x).getPropertyInt( "slotitem_week_id" ) );
		}		

		// Month items repeat the pattern, which is the last step of the save.
		bsms = connection.queryBsmList( "select * from sales__slotitem_month where slotplan_id = ?", p.getSlotplanId() );
		for( x = 0; x < p.getSlotitemMonths().size(); x++ ) {
			Integer oldId = null;
			if( x < bsms.size() ) {
				oldId = bsms.get(x).getPropertyInt( "slotitem_month_id" );
			}
			SlotitemMonth sm = p.getSlotitemMonths().get(x);
			sm.setSlotitemMonthId( oldId );
			sm.setSlotplanId( p.getSlotplanId() );
			Integer siId = connection.save("sales__slotitem_month", "slotitem_month_id", sm );
			sm.setSlotitemMonthId(siId);
		}		
		for(; x < bsms.size(); x++ ) {
			connection.query( "delete from sales__slotitem_month where slotitem_month_id = ?", bsms.get(x).getPropertyInt( "slotitem_month_id" ) );
		}		
	}
	
	/**
	 * Hour, day, week and month items are deleted before the plan row itself.
	 */
	public void deleteSlotplan( Integer slotplanId ) throws SQLException {		
		connection.query( "delete from sales__slotitem_hour where slotplan_id = ?", slotplanId );
		connection.query( "delete from sales__slotitem_day where slotplan_id = ?", slotplanId );
		connection.query( "delete from sales__slotitem_week where slotplan_id = ?", slotplanId );
		connection.query( "delete from sales__slotitem_month where slotplan_id = ?", slotplanId );
		connection.query( "delete from sales__slotplan where slotplan_id = ?", slotplanId );
	}
		
	/**
	 * Sorted by the sort column, which updatePricetypeSort rewrites.
	 */
	public List<SlotplanPricetype> readPricetypes() throws SQLException, JTBException {
		return queryToList( SlotplanPricetype.class, "select * from sales__slotplan_pricetype order by sort" );
	}

	public SlotplanPricetype readPricetype( Integer id ) throws SQLException, JTBException {		
		return queryToObject( SlotplanPricetype.class, "select * from sales__slotplan_pricetype where slotplan_pricetype_id = ?", id);
	}

	/**
	 * Returns the id from save and also sets it on the given object.
	 */
	public Integer savePricetype( SlotplanPricetype p ) throws SQLException, JTBException, IOException {
		Integer id = connection.save( "sales__slotplan_pricetype", "slotplan_pricetype_id", p.getBaseStringMap() );
		p.setSlotplanPricetypeId(id);
		return id;
	}
	
	public void deletePricetype( Integer id ) throws SQLException {
		connection.query( "delete from sales__slotplan_pricetype where slotplan_pricetype_id = ?", id );
	}

	/**
	 * Each id gets its position in the list as sort value: for [7, 3], type 7 gets 0 and type 3
	 * gets 1; types not listed keep their old sort.
	 */
	public void updatePricetypeSort( List<Integer> ids ) throws SQLException {
		for( int x = 0; x < ids.size(); x++ ) {
			connection.query( "update sales__slotplan_pricetype set sort = ? where slotplan_pricetype_id = ?", 
				x, ids.get(x) );
		}
	}

	/**
	 * An empty list returns at once, which avoids building an in clause with no values.
	 */
	public List<Slotplan> readSlotplanByArticles( List<Integer> articleIds ) throws SQLException, JTBException {
		if( articleIds.size() == 0 ) return new ArrayList();
		StringBuffer buf = new StringBuffer();
		// Only articles priced by slot plan count, and distinct makes a plan shared by several
		// articles load once.
		buf.append("select distinct slotplan_id from sales__article where pricing_method='slotplan' and article_id in ( " );
		for( int x=0; x < articleIds.size(); x++ ) {
			if( x > 0 ) buf.append( ", " );
			// The ids are appended as integers: for [4, 9] the clause reads in ( 4, 9).
			buf.append( articleIds.get(x) );
		}
		buf.append( ")");
		List<BaseStringMap> slotplanIds = connection.queryBsmList(buf.toString());
		List<Slotplan> sps = new ArrayList();
		for(BaseStringMap bsm: slotplanIds) {
			Integer spid = bsm.getPropertyInt( "slotplan_id" );
			Slotplan sp = readSlotplan(spid);
			sps.add( sp );
		}
		return sps;
	}
	
}
