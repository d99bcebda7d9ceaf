/*
 * Client side of the HTML cells of the tree grids (containers.HtmlUtils): dropdown menus and their
 * keyboard handling. Clicks on ".action-link" elements are sent to the server by the handler that
 * TorrenexApplication installs.
 */
var pxt = window.pxt || {};

/**
 * Opens or closes the dropdown menu whose link was clicked; one menu is open at a time, its row
 * above the rows below it. The click stops here: on the grid it would select the row, whose new
 * rendering drops the open menu.
 */
pxt.ddl = function (event) {
    event.stopPropagation();
    var dropdown = $(this).closest('.dropdown');
    var open = dropdown.hasClass('open');
    // every row lowered, not only the open menu's: a row's selection re-renders its cells, which
    // drops their open menu but not the row's z-index
    $('.dropdown').removeClass('open').closest('tr').css('z-index', '');
    // the periodic refresh re-renders the rows, which drops an open menu
    pxt.pause(!open);
    if (!open) {
        dropdown.addClass('open').closest('tr').css('z-index', 1);
        // moved left and up by what would stand out of the grid, which clips it (a translation:
        // Valo's popup margin is important)
        var content = dropdown.children('.dropdown-content').css('transform', '');
        var menu = content[0].getBoundingClientRect(), grid = dropdown.closest('.v-grid-tablewrapper, .v-treegrid-tablewrapper')[0].getBoundingClientRect();
        content.css('transform', 'translate(' + Math.min(0, grid.right - menu.right) + 'px, ' + Math.min(0, grid.bottom - menu.bottom) + 'px)');
        dropdown.focus();
    }
};

/** Keys on a focused link or dropdown: Enter activates it, Escape closes an open menu. */
pxt.kd = function (event) {
    var element = $(this);
    if (event.key === 'Enter') {
        if (element.hasClass('dropdown')) {
            element.children('.dropdown-link').click();
        } else {
            element.click();
        }
    } else if (event.key === 'Escape') {
        element.closest('.dropdown').removeClass('open');
        pxt.pause(false);
    }
};

/** Pauses the server's periodic refresh of the view while a menu is open (TorrenexApplication). */
pxt.pause = function (paused) {
    if (pxt.paused !== paused) {
        pxt.paused = paused;
        torrenex.pauseRefresh(paused);
    }
};

/** A click anywhere else, or on a menu's item, closes the open menu. */
$(document).on('click', function () {
    $('.dropdown.open').removeClass('open');
    pxt.pause(false);
});
