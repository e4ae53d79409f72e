// Stand-in for JEI's IGlobalGuiHandler: only the members this project calls.
package mezz.jei.api.gui.handlers;

public class IGlobalGuiHandler {
}
