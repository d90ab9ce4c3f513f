/*
 * Validates a Recipe name. A blank or null name fails with "verplicht". Otherwise recipes with the
 * same trimmed name, ignoring case, are fetched through the RecipeService bean, and any match
 * whose id differs from this recipe's makes the name "in use".
 */
package itx.erp.prodman.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.prodman.model.Recipe;
import itx.erp.prodman.service.RecipeService;

import java.util.List;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class RecipeValidator extends BaseValidator<Recipe> {

    public RecipeValidator() throws ContainerException {

        addValidator("name", (c) -> {

            String name = "";
            if (c.getName() != null)
                name = c.getName().trim();

            if (name.length() == 0)
                return new ValidatorResult(false, "verplicht");


            // If the lookup throws, the save fails with that error.
            try {

                RecipeService recipeService = (RecipeService) ErpObjectContainer.getInstance().getBean("recipeService");
                List<Recipe> recipes = recipeService.readRecipeByName(name);
                for (Recipe r : recipes) {
                    // A new recipe has no id, so any match is a clash. Example: recipe 3 is named
                    // "Bread"; saving recipe 3 as "bread" skips itself and passes, while a new
                    // "Bread" fails.
                    if (c.getRecipeId() == null) {
                        return new ValidatorResult(false, "in use");
                    }
                    if (r.getRecipeId().equals(c.getRecipeId()))
                        continue;
                    return new ValidatorResult(false, "in use");
                }

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            return null;

        });
    }
}
