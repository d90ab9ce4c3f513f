/*
 * Stores and reads goods and recipes in the pm__goods, pm__recipe and pm__recipe_line tables over
 * the inherited connection, and records an Activity after each goods or recipe save or delete. A
 * recipe is a header row plus ordered lines, and each line points at a goods row. readRecipe
 * rebuilds that tree, and save(Recipe) writes it back and removes lines that were dropped. Goods
 * that any recipe line refers to cannot be deleted. The validators call goodsNameAllowed and
 * readRecipeByName to enforce names that are unique ignoring case.
 */
package itx.erp.prodman.service;

import itx.erp.base.model.Activity;
import itx.erp.base.service.ErpServiceBase;
import itx.erp.exception.ObjectNotFoundException;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.model.Recipe;
import itx.erp.prodman.model.RecipeLine;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.db.common.QueryBuilder;
import belnorix.db.common.QueryResult;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.util.MapUtil;
import belnorix.util.StringUtil;

public class RecipeService extends ErpServiceBase {

    /**
     * Fields passed to the Activity log calls for goods, so only these appear in the created,
     * changed and deleted entries.
     */
    final String[] goodsLogFields = new String[]{
            "name", "typeGood", "articleCode", "categoryName"
    };

    /**
     * Recipe fields passed to the Activity log calls; the "lines." entries refer to values on the
     * recipe's lines.
     */
    final String[] recipeLogFields = new String[]{
            "name",
            "lines.goodsName", "lines.description", "lines.quantity"
    };

    /**
     * Returns true when no other goods row has the same name ignoring case, so an existing goods
     * may keep its own name. The name must be non-null because it is lowercased here. Example:
     * goods 5 is named "Flour"; (5, "FLOUR") finds goods 5 and returns true, while (7, "flour") or
     * (null, "flour") finds a row and returns false.
     */
    public boolean goodsNameAllowed(Integer goodsId, String name) throws SQLException, JTBException {
        List<Goods> list = super.queryToList(Goods.class, "select * from pm__goods where lower(name) = ?", name.toLowerCase());

        // A null goodsId means a new goods, so any match counts as a clash.
        if (goodsId != null) {
            for (int x = 0; x < list.size(); x++) {
                if (list.get(x).getGoodsId().equals(goodsId))
                    return true;
            }
        }
        if (list.size() > 0)
            return false;
        return true;
    }

    public List<Goods> listGoods() throws SQLException, JTBException {
        // The left join keeps goods without a category, with category_name null.
        return super.queryToList(Goods.class, "select g.*, c.name category_name from pm__goods g left join pm__category c on (c.category_id = g.category_id)  order by g.name");
    }

    public List<Goods> listGoodsByType(String type) throws SQLException, JTBException {
        return super.queryToList(Goods.class, "select * from pm__goods where type_good = ? order by name", type);
    }

    /**
     * Builds a goods query from opts: "q" is matched as a substring of the name, and "goodsId"
     * narrows the result to one row. QueryResult.fill receives opts together with the result set.
     */
    public QueryResult<Goods> searchGoods(Map<String, Object> opts) throws SQLException, JTBException {

        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("pm__goods");
        b.addSelectField("pm__goods", "goods_id");
        b.addSelectField("pm__goods", "article_code");
        b.addSelectField("pm__goods", "name");
        if (MapUtil.hasProperty(opts, "q")) {
            String q = opts.get("q").toString().trim();
            b.addWhere(" name like ? ", "%" + q + "%");
        }

        if (MapUtil.hasProperty(opts, "goodsId")) {
            Integer goodsId = MapUtil.intValue(opts, "goodsId");
            if (goodsId != null)
                b.addWhere("pm__goods.goods_id = ?", goodsId);
        }

        // The result set is closed once fill has read it, so the returned QueryResult must already
        // hold the rows it needs.
        try (ResultSet rs = b.queryResultSet()) {
            QueryResult<Goods> qr = new QueryResult();
            qr.fill(opts, Goods.class, rs);
            return qr;
        }
    }

    public List<Recipe> listRecipeByGoods(Integer goodsId) throws SQLException, JTBException {
        // Returns recipes with at least one line using the goods; the IN subquery yields each
        // recipe once, even when several of its lines use that goods.
        String sql = "select r.* from pm__recipe r where recipe_id in (select recipe_id from pm__recipe_line where goods_id = ?)";
        return queryToList(Recipe.class, sql, goodsId);
    }

    public void deleteGoods(Integer goodsId, Integer reqUserId) throws SQLException, IOException, JTBException {

        // The in-use check runs first, so a goods referenced by recipe lines is rejected before
        // its existence is even checked.
        Integer i = super.queryValue(Integer.class, "select count(*) from pm__recipe_line where goods_id = ?", goodsId);
        if (i > 0)
            throw new InvalidStateException("Unable to delete Goods, in use by recipes");
        // The row is read before deletion so its name and fields are still available for the
        // activity entry.
        Goods g = readGoods(goodsId);
        if (g == null)
            throw new ObjectNotFoundException("Goods not found");
        connection.query("delete from pm__goods where goods_id = ?", goodsId);

        Activity a = new Activity();
        a.setUserId(reqUserId);
        a.setShortDescription("Goods deleted, " + g.getName());
        a.setCode("goods-deleted");
        a.logDelete(g, goodsLogFields);
        a.setRefObject(Goods.class.getName());
        a.setRefId(g.getGoodsId());
        saveActivity(a);
    }

    public Goods readGoods(Integer goodsId) throws SQLException, JTBException {
        return queryToObject(Goods.class, "select * from pm__goods where goods_id = ?", goodsId);
    }

    public void save(Goods g, Integer reqUserId) throws IOException, SQLException, JTBException {
        // Taken before the save so the created/updated branch below reflects the state on entry.
        boolean isNew = g.getGoodsId() == null;

        Goods old = null;
        // The stored row is read before it is overwritten so logChange can compare old and new
        // values.
        if (!isNew)
            old = this.readGoods(g.getGoodsId());

        connection.save("pm__goods", "goods_id", g);

        Activity a = new Activity();
        a.setUserId(reqUserId);
        if (isNew) {
            a.setShortDescription("Goods created, " + g.getName());
            a.setCode("goods-created");
            a.logNew(g, goodsLogFields);
        } else {
            a.setShortDescription("Goods Changed, " + g.getName());
            a.setCode("goods-updated");
            a.logChange(old, g, goodsLogFields);
        }
        a.setRefObject(Goods.class.getName());
        a.setRefId(g.getGoodsId());
        saveActivity(a);


    }

    /**
     * Follows the same pattern as searchGoods, for recipes. "goodsId" keeps only recipes with a
     * line using that goods. "recentRequest" orders by edited, newest first; otherwise the order
     * is by name ignoring case.
     */
    public QueryResult<Recipe> searchRecipe(Map<String, Object> opts) throws SQLException, JTBException {

        QueryBuilder b = new QueryBuilder(connection);
        b.setTable("pm__recipe");
        b.addSelectField("pm__recipe", "recipe_id");
        b.addSelectField("pm__recipe", "name");
        b.addSelectField("pm__recipe", "edited");

        if (MapUtil.hasProperty(opts, "q")) {
            String q = opts.get("q").toString().trim();
            b.addWhere(" name like ? ", "%" + q + "%");
        }

        if (MapUtil.hasProperty(opts, "goodsId")) {
            Integer goodsId = MapUtil.intValue(opts, "goodsId");
            if (goodsId != null)
                b.addWhere("pm__recipe.recipe_id in (select rl.recipe_id from pm__recipe_line rl where rl.goods_id = "
                        + goodsId + ")");
        }

        if (MapUtil.boolValue(opts, "recentRequest")) {
            b.setRawOrderBy("edited desc");
        } else {
            b.setRawOrderBy("lower(name)");
        }

        try (ResultSet rs = b.queryResultSet()) {
            QueryResult<Recipe> qr = new QueryResult();
            qr.fill(opts, Recipe.class, rs);
            return qr;
        }

    }

    public List<Recipe> readRecipeByName(String n) throws SQLException, JTBException {
        // A null or blank name returns an empty list without a query; otherwise the trimmed name
        // is matched ignoring case.
        if (n == null || n.trim().length() == 0)
            return new ArrayList<>();
        return queryToList(Recipe.class, "select * from pm__recipe where lower(name) = ?", n.trim().toLowerCase());

    }

    /**
     * Lines come back in sort order, each with its goods attached. This runs one goods query per
     * line. An unknown id throws ObjectNotFoundException.
     */
    public Recipe readRecipe(Integer recipeId) throws SQLException, JTBException {
        Recipe r = queryToObject(Recipe.class, "select * from pm__recipe where recipe_id = ?", recipeId);
        if (r == null)
            throw new ObjectNotFoundException("Recipe not found");

        List<RecipeLine> lines = queryToList(RecipeLine.class, "select * from pm__recipe_line where recipe_id = ? order by sort", r.getRecipeId());
        for (RecipeLine rl : lines) {
            Goods g = readGoods(rl.getGoodsId());
            rl.setGoods(g);
        }

        r.setLines(lines);


        return r;
    }

    public RecipeLine readRecipeLine(Integer recipeLineId) throws SQLException, JTBException {
        return queryToObject(RecipeLine.class, "select * from pm__recipe_line where recipe_line_id = ?", recipeLineId);
    }

    /**
     * Writes the recipe row, then each line, then deletes stored lines that are not in
     * r.getLines(), and finally logs. r.getLines() must not be null. When r has an id, readRecipe
     * runs first and throws ObjectNotFoundException if no row exists, so nothing is written for an
     * unknown id.
     */
    public void save(Recipe r, Integer reqUserId) throws IOException, SQLException, JTBException {

        Recipe old = null;
        if (r.getRecipeId() != null)
            old = this.readRecipe(r.getRecipeId());

        connection.save("pm__recipe", "recipe_id", r);
        // Seeding with 0 keeps the NOT IN list from ever being empty. With no lines, every stored
        // line of the recipe whose id is not 0 is deleted. Example: lines saved with ids 11 and 12
        // give NOT IN (0,11,12).
        List<Integer> lineIds = new ArrayList<>();
        lineIds.add(0);
        List<RecipeLine> lines = r.getLines();
        for (int x = 0; x < lines.size(); x++) {
            RecipeLine rl = lines.get(x);
            // Each line is tied to this recipe and its sort is set to its list position, so
            // readRecipe returns the lines in the order given here.
            rl.setRecipeId(r.getRecipeId());
            rl.setSort(x);

            // Lines without a goods id skip the lookup and keep whatever goods object they already
            // had.
            if (rl.getGoodsId() != null) {
                Goods g = this.readGoods(rl.getGoodsId());
                rl.setGoods(g);
            }

            connection.save("pm__recipe_line", "recipe_line_id", rl);

            // Added after the line is saved, so the id the line holds after saving is the one the
            // delete below keeps.
            lineIds.add(rl.getRecipeLineId());
        }

        //delete lines no longer part of the recipe
        connection.query("delete from pm__recipe_line where recipe_id = ? "
                        + "and recipe_line_id NOT IN (" + StringUtil.join(",", lineIds) + ")"
                , r.getRecipeId());

        Activity a = new Activity();
        a.setUserId(reqUserId);
        // old is null only for recipes that had no id on entry.
        if (old == null) {
            a.setShortDescription("Recipe created, " + r.getName());
            a.setCode("recipe-created");
            a.logNew(r, recipeLogFields);
        } else {
            a.setShortDescription("Recipe Changed, " + r.getName());
            a.setCode("recipe-updated");
            a.logChange(old, r, recipeLogFields);
        }
        a.setRefObject(Recipe.class.getName());
        a.setRefId(r.getRecipeId());
        saveActivity(a);
    }

    /**
     * readRecipe throws for an unknown id before anything is deleted, and the lines it loads feed
     * logDelete.
     */
    public void deleteRecipe(Integer recipeId, Integer reqUserId) throws SQLException, JTBException, IOException {
        Recipe r = readRecipe(recipeId);
        // Lines are deleted first, so no line rows are left pointing at a removed recipe.
        connection.query("delete from pm__recipe_line where recipe_id = ?", r.getRecipeId());
        connection.query("delete from pm__recipe where recipe_id = ?", r.getRecipeId());

        Activity a = new Activity();
        a.setUserId(reqUserId);
        a.setShortDescription("Recipe deleted, " + r.getName());
        a.setCode("recipe-deleted");
        a.logDelete(r, recipeLogFields);
        a.setRefObject(Recipe.class.getName());
        a.setRefId(r.getRecipeId());
        saveActivity(a);
    }
}
