import { LitElement, css, html } from 'lit';

/**
 * One breadcrumb: a link (type "link" with href), an action button (type "action") or, when
 * current, the plain label of the current page. Clicks on links and actions dispatch
 * "breadcrumb-click"; disabled and current items dispatch nothing.
 */
export class AfBreadcrumb extends LitElement {
  static properties = {
    type: { type: String },
    label: { type: String },
    href: { type: String },
    disabled: { type: Boolean, reflect: true },
    current: { type: Boolean, reflect: true },
  };

  static styles = css`
    :host { display: inline-flex; align-items: center; }
    :host([disabled]) { opacity: 0.5; }
    :host([current]) { font-weight: 600; }
    a, button, span { display: inline-flex; align-items: center; gap: 0.25em; font: inherit; color: inherit; }
    button { border: none; background: none; padding: 0; cursor: pointer; }
  `;

  declare type: string;
  declare label: string;
  declare href: string;
  declare disabled: boolean;
  declare current: boolean;

  constructor() {
    super();
    this.type = 'link';
    this.label = '';
    this.href = '';
    this.disabled = false;
    this.current = false;
  }

  private onClick() {
    this.dispatchEvent(new CustomEvent('breadcrumb-click', { bubbles: true, composed: true }));
  }

  render() {
    const content = html`<slot name="prefix"></slot><span part="label">${this.label}</span>`;
    if (this.current) {
      return html`<span aria-current="page">${content}</span>`;
    }
    if (this.type === 'link') {
      return this.disabled
        ? html`<a part="link" aria-disabled="true">${content}</a>`
        : html`<a part="link" href=${this.href} @click=${this.onClick}>${content}</a>`;
    }
    return html`<button part="action" type="button" ?disabled=${this.disabled} @click=${this.onClick}>${content}</button>`;
  }
}

customElements.define('af-breadcrumb', AfBreadcrumb);
