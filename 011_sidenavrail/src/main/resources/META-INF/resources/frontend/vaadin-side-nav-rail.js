/*
 * <vaadin-side-nav-rail>: a vaadin-side-nav that collapses into a rail of icons. The toggle button
 * or the railMode property switches it; each change fires rail-mode-changed. The string
 * properties take the names of the Java enums RailTooltipMode, PopoverOn, PopoverHeaderMode and
 * RootMatchNested.
 */
import { css, html } from 'lit';
import '@vaadin/side-nav/src/vaadin-side-nav-item.js';
import { SideNav } from '@vaadin/side-nav/src/vaadin-side-nav.js';
import '@vaadin/tooltip/src/vaadin-tooltip.js';
import { registerStyles } from '@vaadin/vaadin-themable-mixin/vaadin-themable-mixin.js';

// rail: a top-level item in rail mode shows only its icon; rail-popover: an item whose children
// (or, for a leaf, nothing) open beside it while the mouse is on it; root-current: a top-level
// item lit for its current descendant.
registerStyles(
  'vaadin-side-nav-item',
  css`
    :host([rail]) [part='link'] > slot:not([name]),
    :host([rail]) slot[name='suffix'],
    :host([rail]) [part='toggle-button'] {
      display: none;
    }

    :host([rail-popover]) [part='children'] {
      position: fixed;
      z-index: 100;
      top: var(--_rail-popover-top);
      left: var(--_rail-popover-left);
      min-width: max-content;
      padding: var(--lumo-space-xs, 4px);
      background: var(--lumo-base-color, #fff);
      border-radius: var(--lumo-border-radius-m, 4px);
      box-shadow: var(--lumo-box-shadow-s, 0 2px 8px rgba(0, 0, 0, 0.3));
    }

    :host([root-current]) [part='content'] {
      background-color: var(--lumo-primary-color-10pct);
      color: var(--lumo-primary-text-color);
      border-radius: var(--lumo-border-radius-m);
    }
  `,
);

class SideNavRail extends SideNav {
  static get is() {
    return 'vaadin-side-nav-rail';
  }

  static get properties() {
    return {
      railMode: { type: Boolean, value: false, notify: true, reflectToAttribute: true },
      railTooltipMode: { type: String, value: 'SIMPLE' },
      popoverOn: { type: String, value: 'ONLY_RAIL_MODE' },
      popoverHeaderMode: { type: String, value: 'LABEL_ONLY' },
      rootMatchNested: { type: String, value: 'ONLY_RAIL' },
    };
  }

  static get styles() {
    return [
      super.styles,
      css`
        [part='rail-toggle'] {
          display: block;
          margin-inline-start: auto;
          border: none;
          background: none;
          color: inherit;
          font: inherit;
          cursor: pointer;
        }

        :host([rail-mode]) {
          width: min-content;
        }

        :host([rail-mode]) [part='label'] {
          display: none;
        }

        [part='rail-tooltip'] {
          position: fixed;
          z-index: 100;
          display: flex;
          gap: 4px;
          align-items: center;
          padding: var(--lumo-space-xs, 4px) var(--lumo-space-s, 8px);
          background: var(--lumo-base-color, #fff);
          border-radius: var(--lumo-border-radius-m, 4px);
          box-shadow: var(--lumo-box-shadow-s, 0 2px 8px rgba(0, 0, 0, 0.3));
          font-weight: 600;
        }

        [part='rail-tooltip'][hidden] {
          display: none;
        }
      `,
    ];
  }

  constructor() {
    super();
    this.__sync = this.__sync.bind(this);
    this.__syncLater = () => setTimeout(this.__sync);
    new MutationObserver(this.__sync).observe(this, { childList: true, subtree: true });
  }

  connectedCallback() {
    super.connectedCallback();
    ['popstate', 'vaadin-navigated', 'side-nav-location-changed'].forEach((e) => window.addEventListener(e, this.__syncLater));
  }

  disconnectedCallback() {
    super.disconnectedCallback();
    ['popstate', 'vaadin-navigated', 'side-nav-location-changed'].forEach((e) => window.removeEventListener(e, this.__syncLater));
  }

  render() {
    return html`
      <button part="rail-toggle" aria-pressed="${this.railMode}" @click="${() => (this.railMode = !this.railMode)}">
        ${this.railMode ? '»' : '«'}
      </button>
      ${super.render()}
      <div part="rail-tooltip" hidden></div>
    `;
  }

  updated(props) {
    super.updated(props);
    this.__sync();
  }

  /** Applies the rail mode and the options to every item; changes only what differs. */
  __sync() {
    const rail = this.railMode;
    const lit = this.rootMatchNested === 'ALL' || (this.rootMatchNested === 'ONLY_RAIL' && rail);
    this.querySelectorAll('vaadin-side-nav-item').forEach((item) => {
      const root = item.parentElement === this;
      const parent = !!item.querySelector(':scope > vaadin-side-nav-item');
      const popover =
        parent &&
        (this.popoverOn === 'ALL_COLLAPSED_ITEMS' ||
          (this.popoverOn === 'ONLY_ROOT_COLLAPSED_ITEMS' && root) ||
          (this.popoverOn === 'ONLY_RAIL_MODE' && rail));
      item.toggleAttribute('rail', rail && root);
      item.toggleAttribute('rail-popover', popover);
      if (popover && !item.matches(':hover')) {
        item.expanded = false;
      }
      item.toggleAttribute('root-current', root && lit && [...item.querySelectorAll('vaadin-side-nav-item')].some((i) => i.current));
      this.__setHeader(item, popover ? this.popoverHeaderMode : 'NONE');
      this.__setTooltip(item, rail && root && this.railTooltipMode === 'SIMPLE');
      if (!item.__railListening) {
        item.__railListening = true;
        item.addEventListener('mouseenter', () => this.__hover(item, true));
        item.addEventListener('mouseleave', () => this.__hover(item, false));
      }
    });
  }

  /** A popover item opens beside itself while hovered; a top-level leaf in rail mode may show its header as tooltip. */
  __hover(item, inside) {
    const r = item.getBoundingClientRect();
    if (item.hasAttribute('rail-popover')) {
      item.style.setProperty('--_rail-popover-top', `${r.top}px`);
      item.style.setProperty('--_rail-popover-left', `${r.right}px`);
      item.expanded = inside;
    }
    const tooltip = this.shadowRoot.querySelector('[part="rail-tooltip"]');
    const show = inside && item.hasAttribute('rail') && !item.hasAttribute('rail-popover') && this.railTooltipMode === 'POPOVER_HEADER';
    tooltip.hidden = !show;
    if (show) {
      tooltip.replaceChildren(...this.__header(item, this.popoverHeaderMode === 'NONE' ? 'LABEL_ONLY' : this.popoverHeaderMode));
      tooltip.style.top = `${r.top}px`;
      tooltip.style.left = `${r.right}px`;
    }
  }

  /** The header nodes of an item: its label and/or a copy of its icon. */
  __header(item, mode) {
    const icon = item.querySelector(':scope > [slot="prefix"]');
    const label = [...item.childNodes].filter((n) => n.nodeType === Node.TEXT_NODE).map((n) => n.textContent).join('').trim();
    return [
      ...(mode !== 'LABEL_ONLY' && icon ? [icon.cloneNode(true)] : []),
      ...(mode !== 'ICON_ONLY' ? [document.createTextNode(label)] : []),
    ];
  }

  /** The popover header, first among the item's children, shaped by the header mode. */
  __setHeader(item, mode) {
    let header = item.querySelector(':scope > [rail-popover-header]');
    if (mode === 'NONE' || (header && header.getAttribute('rail-popover-header') !== mode)) {
      header?.remove();
      header = null;
    }
    if (mode !== 'NONE' && !header) {
      header = document.createElement('div');
      header.slot = 'children';
      header.setAttribute('rail-popover-header', mode);
      header.style.cssText = 'display: flex; gap: 4px; align-items: center; padding: 4px 8px; font-weight: 600';
      header.append(...this.__header(item, mode));
      item.prepend(header);
    }
  }

  /** A Vaadin tooltip with the item's label, while the label is hidden. */
  __setTooltip(item, wanted) {
    const tooltip = item.querySelector(':scope > vaadin-tooltip[rail-tooltip]');
    if (wanted && !tooltip) {
      const t = document.createElement('vaadin-tooltip');
      t.slot = 'tooltip';
      t.setAttribute('rail-tooltip', '');
      t.text = this.__header(item, 'LABEL_ONLY')[0].textContent;
      item.append(t);
    } else if (!wanted && tooltip) {
      tooltip.remove();
    }
  }
}

customElements.define(SideNavRail.is, SideNavRail);

export { SideNavRail };
