import { LitElement, css, html, unsafeCSS } from 'lit';
import SwaggerUIBundle from 'swagger-ui-dist/swagger-ui-es-bundle.js';
import swaggerUiCss from 'swagger-ui-dist/swagger-ui.css?inline';

/**
 * Shows an OpenAPI/Swagger spec (JSON or YAML text) with swagger-ui. The server pushes the spec
 * with updateSpec; "swagger-ui-ready" is dispatched once swagger-ui is set up.
 */
class LitSwaggerUi extends LitElement {
  static styles = [
    unsafeCSS(swaggerUiCss),
    css`
      :host { display: block; overflow: auto; }
    `,
  ];

  constructor() {
    super();
    this.spec = '';
  }

  render() {
    return html`<div id="swagger-ui"></div><slot></slot>`;
  }

  firstUpdated() {
    this.ui = SwaggerUIBundle({ domNode: this.renderRoot.querySelector('#swagger-ui') });
    if (this.spec) {
      this.ui.specActions.updateSpec(this.spec);
    }
    this.dispatchEvent(new CustomEvent('swagger-ui-ready'));
  }

  /** Shows the given spec text; kept until swagger-ui is set up when called before. */
  updateSpec(spec) {
    this.spec = spec;
    if (this.ui) {
      this.ui.specActions.updateSpec(spec);
    }
  }
}

customElements.define('lit-swagger-ui', LitSwaggerUi);
