/*
 * Validates a Goods name. A blank or null name fails with "verplicht". Otherwise the RecipeService
 * bean checks through goodsNameAllowed that no other goods has the same name ignoring case, and a
 * clash fails with "in use".
 */
package itx.erp.prodman.validator;

import itx.erp.ErpObjectContainer;
import itx.erp.prodman.model.Goods;
import itx.erp.prodman.service.RecipeService;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class GoodsValidator extends BaseValidator<Goods> {

    public GoodsValidator() throws ContainerException {

        addValidator("name", (c) -> {

            String name = "";
            if (c.getName() != null)
                name = c.getName().trim();

            if (name.length() == 0)
                return new ValidatorResult(false, "verplicht");


            // If the lookup throws, the save fails with that error.
            try {
                RecipeService recipeService = (RecipeService) ErpObjectContainer.getInstance().getBean("recipeService");
                // The trimmed name is passed and goodsNameAllowed lowercases it, so "Flour "
                // clashes with an existing "flour".
                if (recipeService.goodsNameAllowed(c.getGoodsId(), name) == true)
                    return null;

                return new ValidatorResult(false, "in use");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        });
    }
}
